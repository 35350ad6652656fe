/*
 * Adds an SSH private key under a name, taking the key text either from a form field or from an
 * uploaded file. doValidation checks that a name and a key are present, then proves that JSch can
 * parse the key by writing it to a temporary file. It maps each kind of failure to its own field
 * error on "privateKey". doExecute checks permissions, reads the key again, stores it in this
 * action, and passes the action itself, as an SshKey, to the key manager before redirecting to the
 * key list.
 */
package com.galdatix.jira.git.action.key;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.galdatix.jira.git.BuildProperties;
import com.galdatix.jira.git.GitPluginPermissionManager;
import com.galdatix.jira.git.action.BaseGitActionSupport;
import com.galdatix.jira.git.ssh.KeyManager;
import com.galdatix.jira.git.ssh.bean.SshKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;

public class AddSshKeyAction extends BaseGitActionSupport implements SshKey {
    private String keyName;
    private String keySource;
    private String privateKey;
    private String passPhrase;
    private KeyManager keyManager;
    private static final String TEMP_KEY_FILE_PREFIX = "private_key";

    public AddSshKeyAction(PluginLicenseManager licenseManager, KeyManager keyManager, GitPluginPermissionManager gitPluginPermissionManager, BuildProperties buildProperties, PluginAccessor pluginAccessor) {
        super(licenseManager,gitPluginPermissionManager, buildProperties, pluginAccessor);
        this.keyManager = keyManager;
    }

    /**
     * Every problem is added as a field error rather than thrown, so the user sees all of them
     * together. A missing name and a bad key are both reported on the same submit.
     */
    @Override
    public void doValidation() {
        super.doValidation();
        if (StringUtils.isBlank(getKeyName())) {
            addError("keyName", getText("git.errors.you.must.specify.a.name.for.the.key"));
        }

        try {
            // An IOException here comes from reading the uploaded file and is reported as a
            // missing key, the same message as for blank input.
            String privateKey = parsePrivateKey();
            if (StringUtils.isBlank(privateKey)) {
                addError("privateKey", getText("git.errors.you.must.specify.private.key"));
            } else {

                try {
                    // SecurityException, IOException and JSchException each map to a different
                    // message. This tells the user whether the server could not write the temp
                    // file, could not read it back, or could not parse the key.
                    checkFormat(privateKey);
                } catch (SecurityException ex) {
                    Logger.getLogger(AddSshKeyAction.class.getName()).log(Level.SEVERE, null, ex);
                    addError("privateKey", getText("git.errors.security.write.file.violation"));
                } catch (IOException ex) {
                    Logger.getLogger(AddSshKeyAction.class.getName()).log(Level.SEVERE, null, ex);
                    addError("privateKey", getText("git.errors.cannot.check.private.key"));
                } catch(JSchException ex) {
                    Logger.getLogger(AddSshKeyAction.class.getName()).log(Level.SEVERE, null, ex);
                    addError("privateKey", getText("git.errors.wrong.format.private.key"));
                }
            }
        }catch(IOException ex) {
            Logger.getLogger(AddSshKeyAction.class.getName()).log(Level.SEVERE, null, ex);
            addError("privateKey", getText("git.errors.you.must.specify.private.key"));
        }
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    /**
     * Reads the multipart part named "keyFile" into a string. It returns null when no file was
     * uploaded, which validation then treats as a blank key.
     */
    public String getSshKeyFile(MultiPartRequestWrapper multiPartRequestWrapper) throws IOException {
        File f = multiPartRequestWrapper.getFile("keyFile");
        if (f != null) {
            return IOUtils.toString(new FileInputStream(f));
        }
        return null;
    }

    private String parsePrivateKey() throws IOException {
        // Pasted text takes priority: the uploaded file is read only when keySource is null or
        // empty. The request must be a multipart wrapper for that branch to work.
        return StringUtils.isEmpty(getKeySource()) ? getSshKeyFile((MultiPartRequestWrapper) ServletActionContext.getRequest()) : getKeySource();
    }

    // JSch loads keys from a file, so the key text is written to a temporary file first
    private void checkFormat(String keySource) throws IOException, JSchException {
        File tempFileOfKey = null;
        try {
            // Created readable and writable by the owner only, as the key is written to it.
            tempFileOfKey = Files.createTempFile(AddSshKeyAction.TEMP_KEY_FILE_PREFIX, null).toFile();
            // deleteOnExit is a fallback; the finally block below normally deletes the file as
            // soon as the check ends.
            tempFileOfKey.deleteOnExit();

        Writer fileWriter = new FileWriter(tempFileOfKey);
        fileWriter = fileWriter.append(keySource);
                // Closing the writer flushes the key text to disk before JSch reads the file, so
                // KeyPair.load never sees a partial key.
                fileWriter.close();
        // KeyPair.load throws JSchException when the content is not a key format JSch recognises.
        // The loaded pair is discarded, since the call only serves as a format check.
        KeyPair.load(new JSch(), tempFileOfKey.getAbsolutePath());
        } finally {
            // The temp file is deleted whether loading succeeded or failed, so the key text does
            // not stay on disk. The null check covers a failure inside createTempFile itself.
            if (tempFileOfKey != null) {
                tempFileOfKey.delete();
            }
        }
    }

    public String getPassPhrase() {
		return passPhrase;
	}

	public void setPassPhrase(String passPhrase) {
		this.passPhrase = passPhrase;
	}

	@Override
    public String doExecute() throws Exception {
        if (!hasPermissions()) {
            return "permissionviolation";
        }

        // The key is read again because validation kept the parsed text only in a local variable.
        // It is set here so that keyManager sees it through getPrivateKey when this action is
        // passed in as the SshKey.
        setPrivateKey(parsePrivateKey());
        keyManager.addSshKey(this);
        return getRedirect("ViewSshKeys.jspa");
    }

    public String getKeySource() {
        return keySource;
    }

    public void setKeySource(String keySource) {
        this.keySource = keySource;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }
}
