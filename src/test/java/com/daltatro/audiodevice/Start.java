package com.daltatro.audiodevice;

import android.widget.TextView;

import org.junit.Test;

/**
 * The start (mvn -q test -Dtest=Start): Robolectric, the host here, launches App and MainActivity
 * with the stand-in sound-source device on 127.0.0.1 and its sn saved as the bound device, answers
 * the permission prompts as a user would, waits for 已配对 and prints the main screen's labels.
 */
public class Start extends SeatTestBase {
    @Test
    public void start() {
        launchBound();
        // The labels are printed in screen order for a person to read. Nothing is asserted here.
        for (int id : new int[]{R.id.lbGuid, R.id.lbLocalIP, R.id.lbAudioGuid, R.id.lbCallState,
                R.id.lbCurrDest, R.id.lbVerCode}) {
            System.out.println(((TextView) activity.findViewById(id)).getText());
        }
    }
}
