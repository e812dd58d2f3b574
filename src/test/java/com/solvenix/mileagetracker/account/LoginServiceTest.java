package com.solvenix.mileagetracker.account;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.mileagetracker.MilesforTaxApp;
import com.solvenix.mileagetracker.ServiceStub;
import com.solvenix.mileagetracker.TestViews;
import com.solvenix.mileagetracker.control.ControlData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginServiceTest {
    @Rule
    public final ServiceStub.Running service = new ServiceStub.Running(
            "{\"tess@example.com\":{\"username\":\"tess@example.com\",\"password\":\"pass123\"}}");

    @Test
    public void signsInWithTheRightPasswordOnly() throws Exception {
        assertEquals("failed", signIn("pass999"));
        assertFalse(ControlData.isSignedIn());

        assertEquals("succeeded", signIn("pass123"));
        assertTrue(ControlData.isSignedIn());
        assertTrue(ControlData.loadAuthZ(MilesforTaxApp.getContext()));
    }

    private String signIn(String password) throws InterruptedException {
        final String[] outcome = new String[1];
        LoginService.authenticate(MilesforTaxApp.getContext(), false, "tess@example.com", password, new LoginService.LoginCallBack() {
            public void loginSucceeded(PropertyData pd) { outcome[0] = "succeeded"; }
            public void loginFailed(PropertyData data) { outcome[0] = "failed"; }
            public void onServiceError(int status) { outcome[0] = "status " + status; }
            public void onException(Exception e) { outcome[0] = e.toString(); }
            public void terminateApp(PropertyData response) { outcome[0] = "terminate"; }
        });
        TestViews.waitUntil(() -> outcome[0] != null);
        return outcome[0];
    }
}
