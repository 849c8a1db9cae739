// Stand-in for the IGAWorks SDK's IgawAdbrix analytics: keeps the events it was given.
package com.igaworks.adbrix;

import java.util.ArrayList;
import java.util.List;

public class IgawAdbrix {
	private static final List<String> firstTimeExperiences = new ArrayList<String>();
	private static final List<String> buys = new ArrayList<String>();

	public static void firstTimeExperience(String name) {
		firstTimeExperiences.add(name);
	}

	public static List<String> getFirstTimeExperiences() {
		return firstTimeExperiences;
	}

	public static void buy(String item) {
		buys.add(item);
	}

	public static List<String> getBuys() {
		return buys;
	}
}
