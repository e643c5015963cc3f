/*
 * Dials the callee's number on the pad and checks that the call reaches the video screen.
 */
package com.pelverel.nvideo.sip;

import org.junit.Test;

/** Video call, the dial pad: the number typed with the remote calls that TV. */
public class DialPadCallOutTest extends CallOutFromTheStart {

    @Test
    public void callOnTheDialPad() throws Exception {
        dial(callee);
        calleeAnswers();
    }
}
