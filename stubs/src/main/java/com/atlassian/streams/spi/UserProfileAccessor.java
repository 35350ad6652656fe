// Stand-in for com.atlassian.streams.spi.UserProfileAccessor: finds the profile of a user by name.
package com.atlassian.streams.spi;

import com.atlassian.streams.api.UserProfile;

/**
 * The library's interface also declares getAnonymousUserProfile.
 */
public interface UserProfileAccessor {
    UserProfile getUserProfile(String username);
}
