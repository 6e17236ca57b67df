/*
 * Checks that a service opened with flag 1 mails a JSON test report over SMTP, and that one opened
 * with flag 0 sends nothing. Each test gets a GreenMail SMTP server on a free local port, whose
 * host and port are set as the report.smtp.host and report.smtp.port system properties. tearDown
 * stops the server, clears both properties and closes the service.
 */
package com.zaldador.ru01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;

import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestReportTest {
    private final ReaderRig rig = new ReaderRig();
    private GreenMail mailServer;
    private ZaldaDorService service;

    @Before
    public void setUp() throws Exception {
        int port;
        // Binding port 0 lets the system choose an unused port. The socket is closed so that
        // GreenMail can bind the same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("report.smtp.host", "127.0.0.1");
        System.setProperty("report.smtp.port", String.valueOf(port));
        mailServer = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
        mailServer.start();
    }

    @After
    public void tearDown() {
        mailServer.stop();
        System.clearProperty("report.smtp.host");
        System.clearProperty("report.smtp.port");
        service.close();
    }

    @Test
    public void testModeMailsTheRecordedReadParam() throws Exception {
        service = rig.connect(1);
        assertTrue(service.sendTestReport());

        MimeMessage[] mails = mailServer.getReceivedMessages();
        assertEquals(1, mails.length);
        // The mail body is a plain string holding the report's JSON.
        JSONObject report = new JSONObject((String) mails[0].getContent());
        assertEquals("3v6", report.getString("codec"));
        assertTrue(report.getBoolean("isVolumnMax"));
        JSONObject readParam = report.getJSONArray("tests").getJSONObject(0);
        assertEquals(1, readParam.getInt("opcode"));
        assertTrue(readParam.getJSONArray("payloads").getJSONArray(0).length() > 1000);

        // Once the server is stopped the mail cannot be delivered, and sendTestReport reports this
        // as false.
        mailServer.stop();
        assertFalse(service.sendTestReport());
    }

    @Test
    public void withoutTestModeNothingIsSent() {
        service = rig.connect(0);
        // The server is running here, so this false comes from flag 0 and not from the mail
        // transport.
        assertFalse(service.sendTestReport());
        assertEquals(0, mailServer.getReceivedMessages().length);
    }
}
