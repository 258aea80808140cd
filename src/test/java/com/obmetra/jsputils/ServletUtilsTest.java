/*
 * Checks the static URL helpers of ServletUtils by exact output: appending URL-encoded parameters
 * to a path with or without a query, joining two query strings where null counts as empty, and
 * collapsing dot segments and doubled slashes in paths.
 */
package com.obmetra.jsputils;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;

import org.junit.Test;

public class ServletUtilsTest {

	@Test
	public void paramsAreEncodedAndAppended() {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("q", "a b&c");
		params.put("n", "1");
		// A LinkedHashMap keeps insertion order, so q is written before n; a path that already has
		// a query gets the new pairs after an ampersand.
		assertEquals("/page?q=a+b%26c&n=1", ServletUtils.combineUrlAndQueryParams("/page", params));
		assertEquals("/page?x=1&q=a+b%26c&n=1", ServletUtils.combineUrlAndQueryParams("/page?x=1", params));
		assertEquals("/page", ServletUtils.combineUrlAndQueryParams("/page", new LinkedHashMap<String, String>()));
	}

	@Test
	public void queryStringsCombine() {
		assertEquals("a=1&b=2", ServletUtils.combineQueryStrings("a=1", "b=2"));
		assertEquals("b=2", ServletUtils.combineQueryStrings(null, "b=2"));
		assertEquals("", ServletUtils.combineQueryStrings(null, null));
	}

	@Test
	public void dotSegmentsCollapse() {
		assertEquals("/a/c/d/", ServletUtils.collapseDotDotInUrl("/a/b/../c/./d/"));
		assertEquals("../..", ServletUtils.collapseDotDotInUrl("../x/../.."));
		assertEquals("/a/b", ServletUtils.collapseDotDotInUrl("/a//b"));
		assertEquals("plain/path", ServletUtils.collapseDotDotInUrl("plain/path"));
	}
}
