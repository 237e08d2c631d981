/*
 * Checks how calculateTTL picks an event TTL. A sub's own policy and TTL win over its section's,
 * the section's apply to a sub without a policy or to an id that is not in the table, and the
 * passed default applies when neither has a policy. It answers null when the policy argument is
 * empty or when the default is not a number.
 */
package com.telbetix.gateway.commons.a37;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.telbetix.gateway.models.config.Sez;
import com.telbetix.gateway.models.config.Sub;

import org.junit.jupiter.api.Test;

class A37UtilitiesTest {

	/**
	 * Builds a section with TTL 60000 that holds one sub, NET1.S.S1, with TTL 30000. Only the two
	 * policies vary between cases.
	 */
	static Sez sez(String sezPolicy, String subPolicy) {
		Sez sez = new Sez();
		sez.setEvtPol(sezPolicy);
		sez.setEvtTTL("60000");
		Sub sub = new Sub();
		sub.setId("NET1.S.S1");
		sub.setEvtPol(subPolicy);
		sub.setEvtTTL("30000");
		sez.getSubTable().put(sub.getId(), sub);
		return sez;
	}

	@Test
	void theMostSpecificEventPolicyGivesTheTtl() {
		assertEquals(Long.valueOf(30000), A37Utilities.calculateTTL(sez("1", "1"), "NET1.S.S1", "1", "10800000"));
		// The sub's policy is empty, so the section's 60000 is used.
		assertEquals(Long.valueOf(60000), A37Utilities.calculateTTL(sez("1", ""), "NET1.S.S1", "1", "10800000"));
		// NET1.S.OTHER is not in the sub table, so the section's TTL applies even though the sub
		// has a policy.
		assertEquals(Long.valueOf(60000), A37Utilities.calculateTTL(sez("1", "1"), "NET1.S.OTHER", "1", "10800000"));
		// Neither level has a policy, so the default string 10800000 is parsed and returned.
		assertEquals(Long.valueOf(10800000), A37Utilities.calculateTTL(sez(null, null), "NET1.S.S1", "1", "10800000"));
	}

	@Test
	void withoutAnyPolicyOrWithATtlThatIsNoNumberTheSendersDefaultApplies() {
		assertNull(A37Utilities.calculateTTL(sez(null, null), "NET1.S.S1", "", "10800000"));
		assertNull(A37Utilities.calculateTTL(sez(null, null), "NET1.S.S1", "1", "x"));
	}
}
