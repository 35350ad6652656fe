/*
 * Exposes a fixed base URL as the request context path and URL-encodes query values in UTF-8.
 */
package com.galdatix.jira.git.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang.StringUtils;

public class MockVelocityContextRequest {

  private String baseUrl;

  public MockVelocityContextRequest(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  public String getContextPath() {
    return baseUrl;
  }

  public String encodeQueryParam(String value) throws UnsupportedEncodingException {
    // The value is stripped first, so null becomes "" and encodes to ""; spaces inside become "+".
    return URLEncoder.encode(StringUtils.stripToEmpty(value), "UTF8");
  }
}
