/*
 * Sends a plain-text alert mail from the configured sender to the configured recipients through
 * Spring's JavaMailSender, and does nothing when there is no recipient.
 */
package com.zw.eureka809.utils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Component;

/**
 * 告警邮件
 */
@Component
public class EmailUtil {
    private static final Logger log = LoggerFactory.getLogger(EmailUtil.class);

    @Autowired
    private JavaMailSender mailSender;

    @Value("${mail.from}")
    private String from;

    @Value("${mail.to}")
    private String[] to;

    public void sendEmail(String subject, String content) {
        // Only the first recipient is checked: an empty list or a blank first entry turns mail
        // off.
        if (to.length == 0 || StringUtils.isBlank(to[0])) {
            return;
        }
        try {
            SimpleMailMessage message = new SimpleMailMessage();
            message.setFrom(from);
            message.setTo(to);
            message.setSubject(subject);
            message.setText(content);
            mailSender.send(message);
        } catch (Exception ex) {
            log.error("发送邮件[{}]异常:{}", subject, ex.getMessage());
        }
    }
}
