/*
 * Resolves font names to Typefaces using two caches. fontFiles holds one base Typeface per
 * font-file path, including null for failures, so a bad file is never retried. typefaces holds the
 * final result per name and style. getTypeface trims the name and checks the style cache, then
 * either loads the file and derives the style from it or asks the system for the family by name.
 * Only getTypeface is synchronized, and it is the only caller of loadFontFile, so that lock guards
 * both maps.
 */
package org.fenmevex.moml.core.framework;

import android.graphics.Typeface;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * Typefaces for the fontFamily/fontFace attributes. A name ending in .ttf or .otf is a font file
 * given as a resource path ("embed:/fonts/a.ttf", "storage:...", "http://..."); any other name is
 * a system family ("serif", "monospace", ...). Typefaces are made once per name and style and
 * then reused, so the same font always gives the same object.
 */
public final class FontManager
{
	private MOMLContext context;
	private HashMap fontFiles = new HashMap();
	private HashMap typefaces = new HashMap();
	
	public FontManager(MOMLContext context)
	{
		this.context = context;
	}
	
	private static boolean isFontFile(String name)
	{
		// Locale.US keeps lowercasing independent of the device language, so "A.TTF" always
		// becomes "a.ttf".
		String lower = name.toLowerCase(Locale.US);
		return lower.endsWith(".ttf") || lower.endsWith(".otf");
	}
	
	/**
	 * The typeface of the file, read once; null when it cannot be read or is no font. Packaged
	 * fonts are read from the assets; other paths go through the resource manager and are kept
	 * in the application's temp folder, since typefaces can only be made from files.
	 */
	private Typeface loadFontFile(String path)
	{
		if (fontFiles.containsKey(path))
			return (Typeface) fontFiles.get(path);
		
		Typeface typeface = null;
		try
		{
			if (MOMLMisc.isPathType(PathType.EMBED, path))
			{
				String assetPath = path.substring("embed:".length());
				// Asset paths are relative, so "embed:/fonts/a.ttf" becomes "fonts/a.ttf".
				while (assetPath.startsWith("/"))
					assetPath = assetPath.substring(1);
				
				typeface = Typeface.createFromAsset(context.getMomlView().getContext().getAssets(), assetPath);
			}
			else if (MOMLMisc.isPathType(PathType.STORAGE, path))
			{
				String file = context.getResFileManager().convertStoragePathToAbolutePath(path);
				typeface = Typeface.createFromFile(file);
			}
			else
			{
				InputStream is = context.getResFileManager().getResource(path);
				if (is != null)
				{
					String file = context.getResFileManager().getResVersionInfo().getTempFolderPath()
							+ "Fonts/" + MOMLMisc.encodeForFileName(path);
					// writeStreamAndClose creates the Fonts folder when needed, closes the
					// resource stream and reports failure by returning false.
					if (FileUtil.writeStreamAndClose(file, is))
						typeface = Typeface.createFromFile(new File(file));
				}
			}
		}
		catch (RuntimeException e)
		{
			// createFrom* throws when the data is no font.
			e.printStackTrace();
			typeface = null;
		}
		
		fontFiles.put(path, typeface);
		return typeface;
	}
	
	/**
	 * The typeface of the font name in the style (Typeface.NORMAL, BOLD, ...), or null when a font
	 * file could not be loaded.
	 */
	public synchronized Typeface getTypeface(String name, int style)
	{
		if (name == null)
			return null;
		
		name = name.trim();
		if (name.length() == 0)
			return null;
		
		// The newline keeps the name and the style apart in the key; "serif" with Typeface.BOLD
		// (1) gives "serif\n1".
		String key = name + "\n" + style;
		if (typefaces.containsKey(key))
			return (Typeface) typefaces.get(key);
		
		Typeface typeface;
		if (isFontFile(name))
		{
			Typeface base = loadFontFile(name);
			// One font file yields one base Typeface, shared by every style derived from it.
			typeface = base != null ? Typeface.create(base, style) : null;
		}
		else
		{
			typeface = Typeface.create(name, style);
		}
		
		typefaces.put(key, typeface);
		return typeface;
	}
}
