/*
 * Drives the SSH key actions over HTTP as admin from start to finish. A fresh RSA key is uploaded,
 * and its numeric id is read from the key list. A new indexed repository is offered for that key
 * and associated with it, and the list must then show the pair. Finally the key is deleted and
 * must disappear. Every later step uses the key id found in the list, so the steps must run in
 * this order, and the nanoTime suffixes keep names unique on the shared host.
 */
package com.galdatix.jira.git.ssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import jirahost.TestJira;
import jirahost.TestJira.Response;

/** SSH keys added, listed, associated with a repository and deleted through the actions. */
public class SshKeysTest {

    private static final String FORM = "application/x-www-form-urlencoded";

    @Rule
    public final ExternalResource licence = TestJira.licence();

    @Test
    public void addAssociateAndDeleteKey() throws Exception {
        // A real 2048-bit RSA key from JSch, written out as PEM text, so the add action receives a
        // private key file it can parse.
        KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        ByteArrayOutputStream privateKey = new ByteArrayOutputStream();
        pair.writePrivateKey(privateKey);
        String keyName = "key-" + System.nanoTime();
        // posted as the add form posts it: a multipart upload of the key file
        String upload = "--b\r\nContent-Disposition: form-data; name=\"keyName\"\r\n\r\n" + keyName
                + "\r\n--b\r\nContent-Disposition: form-data; name=\"keyFile\"; filename=\"id_rsa\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n" + privateKey.toString(StandardCharsets.US_ASCII) + "\r\n--b--\r\n";
        Response added = TestJira.call("POST", "/secure/AddSshKey.jspa", "admin", "multipart/form-data; boundary=b", upload);
        // A successful action answers with a redirect rather than a page, which is why
        // TestJira.call does not follow redirects.
        assertEquals(added.toString(), 302, added.status);

        Response view = TestJira.call("GET", "/secure/ViewSshKeys.jspa", "admin", null, null);
        // The key id is visible only in the list table, as the cell just before the key name, and
        // the pattern needs that exact markup with no whitespace between the two cells.
        Matcher row = Pattern.compile("<td>(\\d+)</td><td>" + keyName + "</td>").matcher(view.body);
        assertTrue(view.toString(), row.find());
        String keyId = row.group(1);

        String repoName = "ssh-repo-" + System.nanoTime();
        int repoId = TestJira.addRepository(repoName, TestJira.gitRepository("first"));
        Response form = TestJira.call("GET", "/secure/AssociateSshKey!default.jspa?keyId=" + keyId, "admin", null, null);
        assertTrue(form.toString(), form.body.contains("<option value=\"" + repoId + "\" >" + repoName + "</option>"));
        Response associated = TestJira.call("POST", "/secure/AssociateSshKey.jspa", "admin", FORM, "keyId=" + keyId + "&mappedProjectsIdsArr=" + repoId);
        assertEquals(associated.toString(), 302, associated.status);
        view = TestJira.call("GET", "/secure/ViewSshKeys.jspa", "admin", null, null);
        // After association the key's row goes on, after a newline, with the repository name in
        // the next cell.
        assertTrue(view.body, view.body.contains("<td>" + keyId + "</td><td>" + keyName + "</td>\n<td>" + repoName));

        // The delete confirmation page must name the key before the actual delete is posted.
        assertTrue(TestJira.call("GET", "/secure/DeleteSshKey!default.jspa?keyId=" + keyId, "admin", null, null).body.contains(keyName));
        Response deleted = TestJira.call("POST", "/secure/DeleteSshKey.jspa", "admin", FORM, "keyId=" + keyId);
        assertEquals(deleted.toString(), 302, deleted.status);
        assertFalse(TestJira.call("GET", "/secure/ViewSshKeys.jspa", "admin", null, null).body.contains(keyName));
    }
}
