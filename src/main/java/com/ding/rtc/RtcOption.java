package com.ding.rtc;

/** An option handed to RtcEngineApi.applyOption. */
public class RtcOption {
}
