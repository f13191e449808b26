package com.oracle.ofsc.mobile.biometricid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oracle.ofsc.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class BiometricIdTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().start(null);
        host.out = System.out::println;
    }

    @Test
    public void relaunchTwice() throws Exception {
        host.exec("BiometricId", "saveCredentials", "[\"i\",\"u\",\"p\"]", 1500);
        host.back(); host.settle(1500);
        host.printScreen(); host.click("button2"); host.settle(1500);
        host.exec("BiometricId", "saveCredentials", "[\"i\",\"u\",\"p\"]", 1500);
        host.back(); host.settle(1500);
        BiometricAuthentication a = (BiometricAuthentication) host.top();
        System.out.println("top " + a + " dialog " + a.alertDialog + " " + (a.alertDialog != null && a.alertDialog.isShowing()));
        System.out.println("latest " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
        host.click("button1"); host.settle(1500);
        System.out.println("prompt showing " + a.promptShowing + " cur " + ShadowBiometricPrompt.getCurrentPrompt());
        host.biometric("ok"); host.settle(1500);
    }
}
