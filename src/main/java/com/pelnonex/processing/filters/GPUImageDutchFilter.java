/*
 * Builds a filter from the filter_dutch raw shader text and passes correct to the parent. It
 * registers two drawables under the sampler names inputImageTexture2 and inputImageTexture3.
 */
package com.pelnonex.processing.filters;

import android.content.Context;

import com.pelnonex.R;
import com.pelnonex.gl.RawResourceReader;

public class GPUImageDutchFilter extends GPUImageTwoInputFilter2 {

    public GPUImageDutchFilter(Context context, int correct) {
        super(context, getFragmentShader(context), correct);
		addTextureResource("inputImageTexture2", R.drawable.dutch1);
		addTextureResource("inputImageTexture3", R.drawable.dutch2);
	}

	/**
	 * Static because it runs inside the super call, before the instance exists.
	 */
	private static String getFragmentShader(Context context) {
		return RawResourceReader.readTextFileFromRawResource(context,
				R.raw.filter_dutch);
	}

}
