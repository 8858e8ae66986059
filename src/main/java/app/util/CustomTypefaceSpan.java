/*
 * Applies a fixed, non-null Typeface to spanned text for both drawing and measuring, faking any
 * bold or italic the old paint had that the new face lacks.
 */
package app.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class CustomTypefaceSpan extends MetricAffectingSpan
{
	private final Typeface typeface;

	public CustomTypefaceSpan(Typeface tf)
	{
		if (tf == null)
			throw new IllegalArgumentException("typeface is null");

		typeface = tf;
	}

	private void applyTypeface(Paint p)
	{
		// Keeps the style bits the old face had but the new one lacks. For example, an old
		// BOLD_ITALIC (3) face with a new BOLD (1) face gives 3 & ~1 = 2, so only the skew is
		// applied.
		int flags = (p.getTypeface() != null ? p.getTypeface().getStyle() : 0) & ~typeface.getStyle();
		if ((flags & Typeface.BOLD) != 0)
		{
			p.setFakeBoldText(true);
		}

		if ((flags & Typeface.ITALIC) != 0)
		{
			p.setTextSkewX(-0.25f);
		}

		p.setTypeface(typeface);
	}

	@Override
	public void updateDrawState(TextPaint tp)
	{
		applyTypeface(tp);
	}

	@Override
	public void updateMeasureState(TextPaint tp)
	{
		applyTypeface(tp);
	}

}
