/*
 * Checks how AdStrategyManager parses strategy strings, a header of KEY=value; pairs followed by a
 * JSON rule list, and how it evaluates Switch decisions by adtype, feature actions from rule terms
 * and secret key sequences. The manager is a singleton read by every test, and parseStrategy
 * changes the rules that evaluateSwitch and evaluateAction use, so each test starts from
 * SdkHarness.restart and start. setEnabled and the log level also change which parsed bodies take
 * effect.
 */
package com.tencent.ads.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.ads.strategy.AdStrategyManager.Action;
import com.tencent.ads.strategy.AdStrategyManager.Feature;
import com.tencent.tad.data.SecretStep;
import com.tencent.tads.SdkHarness;
import com.tencent.tads.main.SLog;
import com.tencent.tads.service.AdConfig;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdStrategyManagerTest {
	private static final String SPECIAL_CID = "0j25zm6o02ceyv1";

	@Before
	public void setUp() throws Exception {
		SdkHarness.restart();
		SdkHarness.start("100");
	}

	/**
	 * One rule list banning the Switch feature when adtype equals the given value; banSwitch(4)
	 * ends with "right":4,"term":"adtype"}}].
	 */
	private static String banSwitch(int adType) {
		return "[{\"action\":\"ban\",\"feature\":\"Switch\",\"rule\":{\"opr\":\"equal\",\"right\":" + adType
				+ ",\"term\":\"adtype\"}}]";
	}

	@Test
	public void switchFollowsTheServedRulesOnceTheConfigEnablesThem() throws Exception {
		// Refreshing the config fetches the served strategy; awaitTasks waits for that work before
		// anything is evaluated.
		AdConfig.getInstance().refresh(false);
		SdkHarness.awaitTasks();
		// The served body is base64 (E=1) and bans adtype 3; the built-in appAllow keeps the rest.
		assertFalse(AdStrategyManager.getInstance().evaluateSwitch(3, true));
		assertTrue(AdStrategyManager.getInstance().evaluateSwitch(1, true));
		assertFalse(AdStrategyManager.getInstance().evaluateSwitch(1, false));

		SdkHarness.restart();
		// Started with an empty string instead of "100", adtype 3 is still banned.
		SdkHarness.start("");
		assertFalse(AdStrategyManager.getInstance().evaluateSwitch(3, true));
	}

	@Test
	public void headerFlagsDecideWhichBodiesAreParsed() {
		AdStrategyManager manager = AdStrategyManager.getInstance();
		// Disabled while parsing, so adtype 7 passes even though its ban has just been parsed.
		manager.setEnabled(false);
		manager.parseStrategy("VER=1.01;" + banSwitch(4), false);
		manager.parseStrategy("VER=1.02;T=1;" + banSwitch(5), false);
		manager.parseStrategy("VER=1.02;D=1;" + banSwitch(6), false);
		manager.parseStrategy("VER=1.02;E=0;" + banSwitch(7), true);
		assertTrue(manager.evaluateSwitch(7, true));
		manager.setEnabled(true);
		// Once enabled, only the VER=1.02 body with E=0, parsed with true, bans; the VER=1.01 body
		// and the T=1 and D=1 bodies take no effect.
		assertTrue(manager.evaluateSwitch(4, true));
		assertTrue(manager.evaluateSwitch(5, true));
		assertTrue(manager.evaluateSwitch(6, true));
		assertFalse(manager.evaluateSwitch(7, true));

		// At log level 1 the T=1 body is applied and bans 5, while the D=1 body still does not ban
		// 6.
		SLog.setLevel(1);
		manager.parseStrategy("VER=1.02;T=1;" + banSwitch(5), false);
		manager.parseStrategy("VER=1.02;D=1;" + banSwitch(6), false);
		assertFalse(manager.evaluateSwitch(5, true));
		assertTrue(manager.evaluateSwitch(6, true));
	}

	@Test
	public void unmetAppAllowAndBanFallBackToTheSHeader() {
		AdStrategyManager manager = AdStrategyManager.getInstance();
		// appAllow for adtype 1 or 2, and ban for adtype greater than 5 and less than 9.
		manager.parseStrategy("VER=1.02;[{\"action\":\"appAllow\",\"feature\":\"TM\",\"rule\":{\"opr\":\"in\",\"right\":\"1|2\",\"term\":\"adtype\"}},"
				+ "{\"action\":\"ban\",\"feature\":\"TM\",\"rule\":{\"opr\":\"and\",\"term\":\"combine\","
				+ "\"left\":{\"opr\":\"greater\",\"right\":5,\"term\":\"adtype\"},\"right\":{\"opr\":\"less\",\"right\":9,\"term\":\"adtype\"}}}]", false);
		HashMap<AdStrategyTerm, Object> vars = new HashMap<AdStrategyTerm, Object>();
		vars.put(AdStrategyTerm.adtype, 2L);
		assertEquals(Action.appAllow, manager.evaluateAction(Feature.TM, vars));
		vars.put(AdStrategyTerm.adtype, 7L);
		assertEquals(Action.ban, manager.evaluateAction(Feature.TM, vars));
		vars.put(AdStrategyTerm.adtype, 3L);
		// Adtype 3 matches neither rule and still comes out ban; after a body of only the header
		// with S=1, the same case gives appAllow.
		assertEquals(Action.ban, manager.evaluateAction(Feature.TM, vars));
		manager.parseStrategy("VER=1.02;S=1", false);
		assertEquals(Action.appAllow, manager.evaluateAction(Feature.TM, vars));
	}

	@Test
	public void secretKeySequencesGiveClearPendingOrTheRuleAction() {
		AdStrategyManager manager = AdStrategyManager.getInstance();
		manager.setEnabled(true);
		ArrayList<StrategyRule> rules = manager.getCheckKeyRules(0, 1, "vid", SPECIAL_CID);
		// Two 19 presses only begin a sequence, so the result is pending.
		assertEquals(Action.pending, manager.evaluateSecretActions(rules, SecretStep.parse("19|1|100|-1|19|1|100|-1")));
		// Full eight-key sequences give their rule's action; whether 19 or 20 is pressed first
		// picks openSecret or openSilver.
		assertEquals(Action.openSecret, manager.evaluateSecretActions(rules, keys(19, 19, 20, 20, 21, 22, 21, 22)));
		assertEquals(Action.openSilver, manager.evaluateSecretActions(rules, keys(20, 20, 19, 19, 21, 22, 21, 22)));
		// 19 followed by 21 begins no rule's sequence, so the result is clear.
		assertEquals(Action.clear, manager.evaluateSecretActions(rules, keys(19, 21)));
		// Same keys as the pending case, but with 3000 in place of 100 in the first step's third
		// field, which clears.
		assertEquals(Action.clear, manager.evaluateSecretActions(rules, SecretStep.parse("19|1|3000|-1|19|1|100|-1")));
		// With 2 instead of 1 as the second argument, no key rules are returned for the same cid.
		assertEquals(null, manager.getCheckKeyRules(0, 2, "vid", SPECIAL_CID));
	}

	private static ArrayList<SecretStep> keys(int... codes) {
		// Each code becomes the step code|1|100|-1|, so keys(19, 21) parses to two steps.
		StringBuilder steps = new StringBuilder();
		for (int code : codes) {
			steps.append(code).append("|1|100|-1|");
		}
		return SecretStep.parse(steps.toString());
	}
}
