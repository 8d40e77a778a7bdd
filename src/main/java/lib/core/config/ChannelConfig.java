/*
 * Build-time settings of this channel's package: the channel name sent to the game on init and
 * the test plan the game reads through getTestPlanConfig.
 */
package lib.core.config;

public class ChannelConfig {
    public static final String CHANNEL = "xingma";
    public static final String TEST_PLAN = "default";
    public static final boolean IS_TEST_PLAN = false;
}
