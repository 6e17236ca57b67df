/*
 * Builds a JSON report from a DeviceConfig and sends it as one plain-text mail over SMTP.
 * sendTestReport loads report.properties from this class's package and lets a system property of
 * the same name replace each loaded value. It then sets the SMTP host and port, the sender and the
 * recipients, and sends toJson's output as the body. toJson copies the config's fields, the
 * phone's Build values, and each test object's opcode, flag and samples. It holds the config's
 * lock, the same lock addTestObject takes.
 */
package com.zaldador.protocol;

import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Mails a DeviceConfig as JSON. The server and the addresses come from report.properties beside
 * this class; system properties of the same names override them.
 */
public class TestReporter {

    public void sendTestReport(DeviceConfig config) throws MessagingException, IOException, JSONException {
        Properties settings = new Properties();
        // try-with-resources closes the stream once the properties are loaded.
        try (InputStream in = TestReporter.class.getResourceAsStream("report.properties")) {
            settings.load(in);
        }
        // Only names already in the file can be overridden; system properties the file lacks are
        // ignored.
        for (String name : settings.stringPropertyNames()) {
            settings.setProperty(name, System.getProperty(name, settings.getProperty(name)));
        }

        Properties mail = new Properties();
        // Both SMTP keys must be present, because Properties rejects a null value.
        mail.setProperty("mail.smtp.host", settings.getProperty("report.smtp.host"));
        mail.setProperty("mail.smtp.port", settings.getProperty("report.smtp.port"));
        MimeMessage message = new MimeMessage(Session.getInstance(mail));
        message.setFrom(new InternetAddress(settings.getProperty("report.from")));
        // parse accepts a comma-separated list, so report.to can name several recipients.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(settings.getProperty("report.to")));
        message.setSubject("RU01 test report: " + config.model);
        message.setText(toJson(config).toString());
        Transport.send(message);
    }

    private JSONObject toJson(DeviceConfig config) throws JSONException {
        JSONObject report = new JSONObject();
        report.put("model", config.model);
        report.put("protocol", config.protocol);
        report.put("codec", config.codecName);
        report.put("isVolumnMax", config.isVolumnMax);

        JSONObject phone = new JSONObject();
        phone.put("manufacturer", Build.MANUFACTURER);
        phone.put("brand", Build.BRAND);
        phone.put("model", Build.MODEL);
        phone.put("sdk", Build.VERSION.SDK_INT);
        report.put("phone", phone);

        JSONArray tests = new JSONArray();
        // addTestObject is synchronized on the same config, so the list cannot change during this
        // loop.
        synchronized (config) {
            for (TestObject test : config.testObjects) {
                JSONObject item = new JSONObject();
                // The byte widens to int, so an opcode of 0x80 is written as -128.
                item.put("opcode", test.opcode);
                item.put("enabled", test.enabled);
                JSONArray payloads = new JSONArray();
                for (short[] samples : test.payloads) {
                    JSONArray values = new JSONArray();
                    for (short sample : samples) {
                        // Every sample becomes one JSON number, so the report grows with the
                        // length of the recording.
                        values.put(sample);
                    }
                    payloads.put(values);
                }
                item.put("payloads", payloads);
                tests.put(item);
            }
        }
        report.put("tests", tests);
        return report;
    }
}
