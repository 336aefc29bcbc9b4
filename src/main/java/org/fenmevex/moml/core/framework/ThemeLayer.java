/*
 * Each layer keeps the shared list and its own ThemeSet. findItem finds the layer's position in
 * that list and recurses downward, so one call merges the item across every earlier layer that has
 * it.
 */
package org.fenmevex.moml.core.framework;

import java.util.ArrayList;
import java.util.HashMap;

import org.fenmevex.moml.framework.pub.core.MOMLContext;

/**
 * One theme of a document's theme list (MOMLDocumentHandler.buildThemeList). Layers later in the
 * list override earlier ones attribute by attribute: an item found here is this layer's values
 * over those of the same item in the layers before it.
 */
public final class ThemeLayer
{
	private final ArrayList layers;
	private final ThemeSet themeSet;
	
	/**
	 * @param layers the list this layer is (or will be) added to
	 * @param themeSet the THEME items of this layer
	 * @param context the context of the document; not needed by the lookup
	 */
	public ThemeLayer(ArrayList layers, ThemeSet themeSet, MOMLContext context)
	{
		this.layers = layers;
		this.themeSet = themeSet;
	}
	
	/**
	 * The default attributes of the item under key ("themeId\"element"), merged with the layers
	 * before this one, or null when this layer has no such item. The map returned is a copy.
	 */
	public HashMap findItem(String key)
	{
		HashMap own = themeSet.findItem(key);
		
		if (own == null)
			return null;
		
		HashMap below = null;
		// indexOf compares with equals, which ThemeLayer leaves at identity, so this finds this
		// very layer.
		int index = layers != null ? layers.indexOf(this) : -1;
		
		// A layer not (yet) in the list has nothing below it.
		for (int i = index - 1; i >= 0 && below == null; i--)
		{
			// The nearest earlier layer with the item stops the loop, and its own findItem has
			// already merged the layers under it: for [A, B, C] with the item in A and C, C gets
			// A's values overwritten by its own.
			ThemeLayer layer = (ThemeLayer) layers.get(i);
			if (layer != null)
				below = layer.findItem(key);
		}
		
		// below is a fresh map from the call below, so writing into it leaves every ThemeSet
		// unchanged.
		HashMap result = below != null ? below : new HashMap();
		result.putAll(own);
		return result;
	}
}
