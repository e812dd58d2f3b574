/*
 * Robolectric tests of the app's signing and encryption. They check that a signed PropertyData
 * still verifies after a round trip through its JSON text and fails after any change. A saved
 * sign-in record must be accepted only while its signature matches, and its file must be deleted
 * otherwise. Text encrypted by AccessCodeEncryption must decrypt intact, and the device id placed
 * in common requests must be sent encrypted.
 */
package com.solvenix.billing.util;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.mileagetracker.control.ControlData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SecurityProtocolTest {

    @Test
    public void signedPropertyDataVerifiesAndIsRefusedAfterAnyChange() throws Exception {
        // The values include a line break and quotes, so the signature has to survive the escaping
        // in toJSON.
        PropertyData pd = new PropertyData();
        pd.setProperty("username", "ann@example.com");
        pd.setProperty("note", "two\nlines \"quoted\"");
        List<String> list = new ArrayList<>();
        list.add("a");
        pd.setStringList("items", list);
        // setSignature comes after every value is set; changes made after it are expected to fail
        // verification.
        pd.setSignature();

        // as it travels: written as text and read back
        PropertyData received = new PropertyData(pd.toJSON(true));
        assertTrue(received.verifySignature());

        received.setProperty("username", "bob@example.com");
        assertFalse(received.verifySignature());
        // The test requires getStringList to return the stored list: adding "b" to it must count
        // as a change to the signed data.
        pd.getStringList("items").add("b");
        assertFalse(pd.verifySignature());
    }

    @Test
    public void savedLoginIsAcceptedWhenSignedAndDeletedWhenNot() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        PropertyData authz = new PropertyData();
        authz.setProperty("session.token", "t-1");
        authz.setProperty("session.time", now);
        // The session expires one hour (3,600,000 ms) after now.
        authz.setProperty("session.expireTimeMillis", now + 3600000L);
        authz.setProperty("versionCode", 1);
        authz.setSignature();
        ControlData.writeAuthZ(context, authz);

        // A properly signed file loads and sets the signed-in state.
        assertTrue(ControlData.loadAuthZ(context));
        assertTrue(ControlData.isSignedIn());

        File file = ControlData.getAuthzFile(context);
        PropertyData tampered = new PropertyData(file);
        // This extends the expiry to a year: 365 * 86400000L is 31,536,000,000 ms. The L makes the
        // product a long, which does not fit in an int.
        tampered.setProperty("session.expireTimeMillis", now + 365 * 86400000L);
        tampered.writeToFile(file);

        // A failed load must also delete the file and clear the signed-in state.
        assertFalse(ControlData.loadAuthZ(context));
        assertFalse(file.exists());
        assertFalse(ControlData.isSignedIn());
    }

    @Test
    public void textEncryptsToWrappedBase64AndDecryptsBack() throws Exception {
        String text = "a=someone.with.a.long.address@example.com&m=email&extra=padding-to-wrap";
        String code = AccessCodeEncryption.encryptText(text);
        // The text is long enough that the Base64 output wraps; trim keeps a lone trailing newline
        // from counting as a wrap.
        assertTrue(code.trim().contains("\n"));
        // decryptText must accept the Base64 with its line breaks removed.
        assertEquals(text, AccessCodeEncryption.decryptText(code.replace("\n", "")));
    }

    @Test
    public void deviceIdIsSentEncrypted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without this permission the shadowed TelephonyManager would not hand out the device id.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");

        // The id is captured before createCommonRequest, which reads it into the emei field.
        ControlData.captureDeviceIdAndEmei(app);

        String sent = ControlData.createCommonRequest().getString("emei");
        assertNotEquals("356938035643809", sent);
        assertEquals("356938035643809", AccessCodeEncryption.decryptText(sent));
    }
}
