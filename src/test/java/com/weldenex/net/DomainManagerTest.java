/*
 * Checks how DomainManager picks among its hosts by swapping its private domains array, through
 * reflection, for one host that never answers and one that does. The saved array is put back in
 * finally, because DomainManager is a singleton that later tests share. Calls go through NetTest's
 * api and call helpers, so each step is a real request; the chosen host is read from the built URL
 * or from getCurrentDomain afterwards.
 */
package com.weldenex.net;

import com.weldenex.Backend;
import com.weldenex.model.ExtraInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import static com.weldenex.net.NetTest.api;
import static com.weldenex.net.NetTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** DomainManager's choice among the hosts, with a host list whose first host does not answer. */
@RunWith(RobolectricTestRunner.class)
public class DomainManagerTest {

	@Test
	public void aFailingHostIsDroppedAndTheNextCallGoesToOneThatAnswers() throws Exception {
		Backend.get();
		DomainManager dm = DomainManager.getInstance();
		Field hosts = DomainManager.class.getDeclaredField("domains");
		hosts.setAccessible(true);
		Object saved = hosts.get(dm);
		// A name under .invalid never resolves, so every call sent there fails.
		hosts.set(dm, new String[]{"nohost.invalid", "localhost"});
		try {
			// with no host chosen, a pick counts against its host until it answers: picks spread
			dm.setCurrentDomain("localhost");
			dm.clearCurrentDomain("localhost");
			Set<String> picked = new HashSet<>();
			// Two builds with no answers in between must land on two different hosts, which gives
			// a set of size 2.
			for (int i = 0; i < 2; i++) picked.add(api("getExtendsInfo").build().getRequest().url().host());
			assertEquals(2, picked.size());
			for (int round = 0; round < 3; round++) {
				dm.setCurrentDomain("nohost.invalid");
				assertEquals("603 网络错误", call(api("getExtendsInfo"), new NetTest.Env<ExtraInfo>() {}));
				assertNull("a host that fails is no longer the current one", dm.getCurrentDomain());
				// a second failure, of a fresh pick, moves on to the other host
				Object answer = call(api("getExtendsInfo"), new NetTest.Env<ExtraInfo>() {});
				// If the fresh pick was nohost.invalid again, it fails too and the next call must
				// reach localhost; either way the round ends on localhost.
				if (!(answer instanceof ExtraInfo)) {
					assertEquals("603 网络错误", answer);
					answer = call(api("getExtendsInfo"), new NetTest.Env<ExtraInfo>() {});
				}
				assertTrue(String.valueOf(answer), answer instanceof ExtraInfo);
				assertEquals("the host that answered is kept", "localhost", dm.getCurrentDomain());
				// With localhost current, the next call goes straight to it and answers.
				assertTrue(call(api("getExtendsInfo"), new NetTest.Env<ExtraInfo>() {}) instanceof ExtraInfo);
			}
		} finally {
			hosts.set(dm, saved);
		}
	}
}
