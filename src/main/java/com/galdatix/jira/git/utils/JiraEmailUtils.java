/*
 * Renders a mail subject and body from templates and puts the message on Jira's mail queue. The
 * user overload sets I18nManager's thread locale to the user's locale and exposes the manager to
 * templates as "i18n", then delegates to the address overload. That overload drops addresses that
 * fail an optional regex from global settings. buildEmail tries to produce a multipart message in
 * which images are resolved against the Jira base URL by commons-email's ImageHtmlEmail, and falls
 * back to a plain HTML body when building the multipart throws EmailException.
 */
package com.galdatix.jira.git.utils;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.I18nBean;
import com.atlassian.mail.Email;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.MailQueueItem;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.annotations.VisibleForTesting;
import com.galdatix.jira.git.globalsettings.GlobalSettingsManager;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.ImageHtmlEmail;
import org.apache.commons.mail.resolver.DataSourceUrlResolver;
import org.apache.log4j.Logger;

public class JiraEmailUtils {
    private static Logger log = Logger.getLogger(JiraEmailUtils.class);

    private final MailQueue mailQueue;
    private final TemplateRenderer templateRenderer;
    private final UrlManager urlManager;
    private final GlobalSettingsManager globalSettingsManager;
    private final I18nManager i18nManager;

    public JiraEmailUtils(MailQueue mailQueue, TemplateRenderer templateRenderer, UrlManager urlManager,
            GlobalSettingsManager globalSettingsManager, I18nManager i18nManager) {
        this.mailQueue = mailQueue;
        this.templateRenderer = templateRenderer;
        this.urlManager = urlManager;
        this.globalSettingsManager = globalSettingsManager;
        this.i18nManager = i18nManager;
    }

    public void sendMail(@Nullable ApplicationUser user, String titleTemplate, String bodyTemplate,
            Map<String, Object> context, String replyTo) throws IOException, MessagingException, EmailException {

        // A null user means nothing is queued and no error is raised.
        if (user == null)
            return;

        Locale userLocale = I18nBean.getLocaleFromUser(user);
        // Must happen before rendering, because template calls to i18n read the thread locale.
        i18nManager.setThreadLocale(userLocale);

        // Writes into the caller's map, so the caller sees the added "i18n" entry.
        context.put("i18n", i18nManager);

        sendMail(user.getEmailAddress(), titleTemplate, bodyTemplate, context, replyTo);
    }

    public void sendMail(String address, String titleTemplate, String bodyTemplate,
            Map<String, Object> context, String replyTo) throws IOException, MessagingException, EmailException {

        if (StringUtils.isNotEmpty(address)) {

            String pattern = globalSettingsManager.getEmailRegexPattern();
            // An empty pattern accepts every address; otherwise String.matches requires the whole
            // address to match, not a substring.
            if (StringUtils.isEmpty(pattern) ||
                address.matches(pattern)) {

                Email email = buildEmail(address, context, titleTemplate, bodyTemplate, replyTo);

                MailQueueItem mailQueueItem = new SingleMailQueueItem(email);
                // The mail is queued here, and sending happens later through the queue.
                mailQueue.addItem(mailQueueItem);
            }
        }
    }

    @VisibleForTesting
    Email buildEmail(String address, Map<String, Object> context,
                     String titleTemplate, String bodyTemplate, String replyTo) throws IOException, EmailException, MessagingException {
        Email email = new Email(address);
        String title = buildEmailTitle(context, titleTemplate);
        // The subject is plain text, so HTML entities produced by the template are unescaped;
        // "&amp;" becomes "&".
        email.setSubject(StringEscapeUtils.unescapeHtml(title));
        email.setReplyTo(replyTo);
        String body = buildEmailBody(context, bodyTemplate);
        try {
            // Only EmailException leads to the fallback below; IOException, including a malformed
            // base URL, and MessagingException reach the caller.
            Multipart multipart = buildImageMultipart(body);
            email.setMimeType("multipart/mixed");
            email.setMultipart(multipart);
        }
        catch (EmailException e) {
            log.warn(String.format("JiraEmailUtils can not build multipart for basePath=%s.\n\tSend html email instead.\n\tThrown error was: %s\n\tcaused by %s",
                    urlManager.getJiraBaseUrlNotFromUserContext(), e.toString(), e.getCause()));
            email.setMimeType("text/html; charset=UTF-8");
            email.setBody(body);
        }
        return email;
    }

    private String buildEmailTitle(Map<String, Object> context, String template) throws IOException {
        return buildTemplate(context, template);
    }

    private String buildEmailBody(Map<String, Object> context, String template) throws IOException {
        return buildTemplate(context, template);
    }

    private String buildTemplate(Map<String, Object> context, String template) throws IOException {
        Writer writer = new StringWriter();
        templateRenderer.render(template, context, writer);
        // Trimming removes whitespace left by the template, which matters most for the one-line
        // subject.
        return writer.toString().trim();
    }

    private Multipart buildImageMultipart(String body) throws IOException, EmailException, MessagingException {
        ImageHtmlEmail imageHtmlEmail = newImageHtmlEmail();
        // Relative image sources in the body are resolved against this base URL when building the
        // multipart.
        URL baseUrl = new URL(urlManager.getJiraBaseUrlNotFromUserContext());
        imageHtmlEmail.setDataSourceResolver(new DataSourceUrlResolver(baseUrl));
        imageHtmlEmail.setHostName(baseUrl.getHost());

        imageHtmlEmail.setHtmlMsg(body);
        imageHtmlEmail.setCharset("UTF-8");
        imageHtmlEmail.buildMimeMessage();
        MimeMessage mimeMessage = imageHtmlEmail.getMimeMessage();
        // Only the multipart content is kept; the headers of this MimeMessage are not copied into
        // the queued Email.
        return (Multipart) mimeMessage.getDataHandler().getContent();
    }

    private ImageHtmlEmail newImageHtmlEmail() throws EmailException {
        ImageHtmlEmail imageHtmlEmail = new ImageHtmlEmail();
        // commons-email needs a sender and at least one recipient before buildMimeMessage will
        // succeed; these never reach the queued Email.
        imageHtmlEmail.addTo("b@b.bb");
        imageHtmlEmail.setFrom("a@a.aa");
        return imageHtmlEmail;
    }

}
