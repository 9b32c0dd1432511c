/*
 * Builds a filter from the filter_formula raw shader text and passes correct to the parent. It
 * registers one lookup drawable as inputImageTexture2.
 */
package com.pelnonex.processing.filters;

import android.content.Context;

import com.pelnonex.R;
import com.pelnonex.gl.RawResourceReader;

public class GPUImageFormulaFilter extends GPUImageTwoInputFilter2 {

	public GPUImageFormulaFilter(Context context, int correct) {
		super(context, getFragmentShader(context), correct);
		addTextureResource("inputImageTexture2", R.drawable.lookup_formula);
	}

	/**
	 * Static because it is evaluated inside the super call.
	 */
	private static String getFragmentShader(Context context) {
		return RawResourceReader.readTextFileFromRawResource(context,
				R.raw.filter_formula);
	}

}
