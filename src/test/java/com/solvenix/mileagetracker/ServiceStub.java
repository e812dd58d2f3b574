package com.solvenix.mileagetracker;

import android.content.Context;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.mileagetracker.account.LoginService;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.control.EnvironmentHosting;

import org.json.JSONObject;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Test helper: starts stubs/WebServiceStub.java (built with the tests) in this JVM on a free
 * loopback port over dataDir, and points the app at it through the EnvironmentHosting.HOST_SETTING
 * system property. The rule Running does this around each test of a class.
 */
public class ServiceStub implements AutoCloseable {
    private final Object stub;
    private final String previousHost;

    /** Starts the stand-in over dataDir, whose accounts.json first gets the given accounts (JSON). */
    public ServiceStub(File dataDir, String accounts) throws Exception {
        this(writeAccounts(dataDir, accounts));
    }

    private static File writeAccounts(File dataDir, String accounts) throws Exception {
        Files.write(new File(dataDir, "accounts.json").toPath(), accounts.getBytes(StandardCharsets.UTF_8));
        return dataDir;
    }

    public ServiceStub(File dataDir) throws Exception {
        stub = Class.forName("WebServiceStub").getMethod("start", int.class, File.class, File.class)
                .invoke(null, 0, dataDir, new File("stubs"));
        previousHost = System.getProperty(EnvironmentHosting.HOST_SETTING);
        System.setProperty(EnvironmentHosting.HOST_SETTING, "http://127.0.0.1:" + stub.getClass().getMethod("getPort").invoke(stub));
    }

    /** The last access-code message the stand-in "sent" to the account. */
    public String lastMessageTo(String account) throws Exception {
        return (String) stub.getClass().getMethod("lastMessageTo", String.class).invoke(stub, account);
    }

    /** Signs in through the app's LoginService with the stored username and password; waits until the service accepts them. */
    public static void signIn(Context context) throws InterruptedException {
        boolean[] signedIn = new boolean[1];
        LoginService.authenticate(context, false, new LoginService.LoginCallBack() {
            public void loginSucceeded(PropertyData pd) { signedIn[0] = true; }
            public void loginFailed(PropertyData data) { }
            public void onServiceError(int status) { }
            public void onException(Exception e) { }
            public void terminateApp(PropertyData response) { }
        });
        TestViews.waitUntil(() -> signedIn[0]);
    }

    public void stop() throws Exception {
        stub.getClass().getMethod("stop").invoke(stub);
        if (previousHost == null) {
            System.clearProperty(EnvironmentHosting.HOST_SETTING);
        } else {
            System.setProperty(EnvironmentHosting.HOST_SETTING, previousHost);
        }
    }

    /** try-with-resources stops it. */
    @Override
    public void close() throws Exception {
        stop();
    }

    /**
     * A test rule: for each test the stand-in runs over a fresh folder holding the given accounts
     * (JSON, none if not given), the app signed in to the one signedIn names; it is stopped after.
     */
    public static class Running extends TemporaryFolder {
        private final String accounts;
        private String username;
        private ServiceStub stub;

        public Running() {
            this(null);
        }

        public Running(String accounts) {
            this.accounts = accounts;
        }

        /** The app stores this account's name and password before each test. */
        public Running signedIn(String username) {
            this.username = username;
            return this;
        }

        /** The stand-in's data folder (accounts.json, sync/, uploads/). */
        public File data() {
            return new File(getRoot(), "stub");
        }

        public ServiceStub stub() {
            return stub;
        }

        @Override
        protected void before() throws Throwable {
            super.before();
            stub = accounts == null ? new ServiceStub(newFolder("stub")) : new ServiceStub(newFolder("stub"), accounts);
            if (username != null) {
                ControlData.writeUsernameAndPassword(MilesforTaxApp.getContext(), username,
                        new JSONObject(accounts).getJSONObject(username).getString("password"));
            }
        }

        @Override
        protected void after() {
            try {
                stub.stop();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            } finally {
                super.after();
            }
        }
    }
}
