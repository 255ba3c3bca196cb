package com.velrira.djhouseremixoffline;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
	@Override
	public final void a(final f_2 builder)
	{
		// Asks Glide to prefer 32-bit ARGB_8888 bitmaps, giving better image quality but using
		// more memory.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
