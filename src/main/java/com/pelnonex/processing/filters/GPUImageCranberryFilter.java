/*
 * Loads a fragment shader from a raw text resource and passes it with the correct flag to the
 * parent. It then binds two drawables to named sampler uniforms.
 */
package com.pelnonex.processing.filters;

import android.content.Context;

import com.pelnonex.R;
import com.pelnonex.gl.RawResourceReader;

public class GPUImageCranberryFilter extends GPUImageTwoInputFilter2 {
	public GPUImageCranberryFilter(Context context, int correct) {
		super(context, getFragmentShader(context), correct);	
		
		addTextureResource("inputImageTexture2", R.drawable.l13);
		addTextureResource("inputImageTexture3", R.drawable.l13_2);
	}
	

	/**
	 * This is static so it can run inside the super call, before the instance exists.
	 */
	private static String getFragmentShader(Context context) {
		String result = RawResourceReader.readTextFileFromRawResource(context, R.raw.filter_cranberry);   
		return result;
	}
	

}
