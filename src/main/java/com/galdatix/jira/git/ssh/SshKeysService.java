/*
 * Builds view beans for the SSH key screens by joining stored keys from KeyManager with
 * key-to-repository mappings from MultipleGitRepositoryManager. getOrderedKeys hides each private
 * key behind an MD5 fingerprint and masks each passphrase. It then attaches the related
 * repositories, listing mapped ones before on-fly ones, each sorted by last index date.
 * getAssociationList merges the repositories linked to one key with the unlinked ones into a
 * single sorted set. The static Utils helpers hold the sorting, conversion, masking and
 * fingerprint logic and accept null collections.
 */
package com.galdatix.jira.git.ssh;

import com.galdatix.jira.git.ao.model.SshKeyEntry;
import com.galdatix.jira.git.gitmanager.GitManager;
import com.galdatix.jira.git.gitmanager.MultipleGitRepositoryManager;
import com.galdatix.jira.git.gitmanager.SingleGitManager;
import com.galdatix.jira.git.ssh.bean.SshKeyInfo;
import com.galdatix.jira.git.ssh.bean.SshKeyInfo.RepositoryInfo;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * The class for managing SSH keys on UI and backend side.
 * 
 */
public class SshKeysService {
    private final MultipleGitRepositoryManager multipleRepoManager;
    private final KeyManager keyManager;

    public SshKeysService(MultipleGitRepositoryManager multipleRepoManager, KeyManager keyManager) {
        this.multipleRepoManager = multipleRepoManager;
        this.keyManager = keyManager;
    }

    /**
     * Keys are returned in the order the store gives them; only the repositories inside each key
     * are ordered.
     */
    public Collection<SshKeyInfo> getOrderedKeys() {
        Map<Integer, Collection<SingleGitManager>> mappingReposToSshKey = multipleRepoManager.getMappingRepositoriesForSshKeys();
        Map<Integer, Collection<SingleGitManager>> onFlyMappingReposToSshKey = multipleRepoManager.getOnFlyMappingRepositoriesForSshKeys();
        Collection<SshKeyEntry> keys = keyManager.getSshList();
        List<SshKeyInfo> res = new ArrayList<SshKeyInfo>(keys.size());
        for (SshKeyEntry key : keys) {
            SshKeyInfo info = new SshKeyInfo();
            info.setId(key.getID());
            info.setKeyName(key.getKeyName());
            // The secret is never copied into the bean, only its colon-separated MD5 fingerprint.
            info.setPrivateKey(Utils.getMd5(key.getPrivateKey()));
            info.setPassPhrase(Utils.securePassPhrase(key.getPassPhrase()));
            // The get calls return null for a key with no repositories; Utils.sort turns null into
            // an empty list.
            Collection<SingleGitManager> relatedRepositories = mappingReposToSshKey.get(key.getID());
            Collection<SingleGitManager> relatedOnFlyRepositories = onFlyMappingReposToSshKey.get(key.getID());
            
            relatedRepositories = Utils.sort(relatedRepositories);
            relatedOnFlyRepositories = Utils.sort(relatedOnFlyRepositories);
            Collection<RepositoryInfo> repositories = Utils.transformToView(new ArrayList<SingleGitManager>(relatedRepositories), true);
            // Mapped repositories are converted with the flag true and on-fly ones with false, so
            // the view can tell the two groups apart.
            repositories.addAll( Utils.transformToView(new ArrayList<SingleGitManager>(relatedOnFlyRepositories),false));
            info.setRepositories(repositories);
            res.add(info);
        }
        return res;
    }
    
    public List<String> getIdentityNames() {
        return keyManager.getIdentityNames();
    }

    public Collection<RepositoryInfo> getAssociationList(Integer keyId) {
        // Null when the key has no mapped repositories; transformToView then yields an empty list.
        Collection<SingleGitManager> mappedReposToSshKey = multipleRepoManager.getMappingRepositoriesForSshKeys().get(keyId);
        Collection<SingleGitManager> unmappedReposToSshKey = multipleRepoManager.getUnmappedRepositoriesBySshKeys();
        Collection<RepositoryInfo> linkedRepos = Utils.transformToView(mappedReposToSshKey,true);
        Collection<RepositoryInfo> unlinkedRepos = Utils.transformToView(unmappedReposToSshKey,false);
        // The TreeSet orders by RepositoryInfo's own ordering and drops entries it considers
        // equal. Linked entries are added first, so on a tie the linked entry is kept and the
        // unlinked one is discarded.
        Collection<RepositoryInfo> orderedRepos = new TreeSet<RepositoryInfo>();
        orderedRepos.addAll(linkedRepos);
        orderedRepos.addAll(unlinkedRepos);
        return orderedRepos;
    }
    
    static class Utils {
        /**
         * Returns a new sorted list and leaves the input collection unchanged.
         */
        static Collection<SingleGitManager> sort(Collection<SingleGitManager> repositories) {
            List<SingleGitManager> res = new ArrayList<SingleGitManager>();
            if(repositories == null) {
                return res;
            }
            res.addAll(repositories);
            // most recently indexed first, never indexed last
            Collections.sort(res, new Comparator<GitManager>(){
                @Override
                public int compare(GitManager o1, GitManager o2) {
                    Date o1IndexedDate = o1.getLastIndexedDate();
                    Date o2IndexedDate = o2.getLastIndexedDate();
                    if(o1IndexedDate == null && o2IndexedDate == null) {
                        return 0;
                    } 
                    if(o1IndexedDate != null && o2IndexedDate != null) {
                        return o2IndexedDate.compareTo(o1IndexedDate);
                    }
                    // One date missing: that repository goes after the dated one. For example,
                    // with o1 never indexed and o2 indexed, the method returns 1 and o1 sorts
                    // later.
                    return o1IndexedDate == null ? 1 : -1;
                    
                }});
            return res;
        }

        /**
         * The boolean is stored unchanged in every RepositoryInfo built here. repo.getId() must
         * not be null for intValue to work.
         */
        static Collection<RepositoryInfo> transformToView(Collection<SingleGitManager> repositories, boolean onDemand) {
            ArrayList<RepositoryInfo> res = new ArrayList<RepositoryInfo>();
            if(repositories == null) {
                return res;
            }
            for (SingleGitManager repo : repositories) {
                RepositoryInfo info = new RepositoryInfo(repo.getId().intValue(), repo.getDisplayName(), onDemand);
                res.add(info);
            }
            return res;
        }
        
        static String securePassPhrase(String passPhrase) {
            return StringUtils.isEmpty(passPhrase) ? null : "*********";//masked value shown instead of the passphrase
        }

        static String getMd5(String privateKey) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.reset();
                // privateKey must be non-null; the digest covers its UTF-8 bytes.
                md.update(privateKey.getBytes("UTF-8"));
                byte[] byteMd5 = md.digest();
                StringBuilder stringMd5 = new StringBuilder();
                for (int i = 0; i < byteMd5.length; i++) {
                    stringMd5.append(":");
                    // Adding 0x100 forces three hex digits and substring(1) keeps the last two, so
                    // each byte always becomes exactly two digits. For example, byte 0x0a gives
                    // 10+256=266, written as "10a", kept as "0a".
                    stringMd5.append(Integer.toString((byteMd5[i] & 0xff) + 0x100, 16).substring(1));
                }
                // Removes the leading colon. The 16 digest bytes give 16 pairs joined by 15
                // colons, 47 characters in all.
                return stringMd5.toString().substring(1);
            } catch (UnsupportedEncodingException ex) {
                return "";//this exception will not happen
            } catch (NoSuchAlgorithmException ex) {
                return "";//this exception will not happen
            }
        }

    }
}
