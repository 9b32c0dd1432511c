/*
 * Builds a two-input GPU fragment-shader filter that sharpens the image, can add a tinted overlay
 * and a vignette, and then applies a fixed warm colour grade. All per-pixel work happens in
 * SHADER_STRING. The constructor passes that source, the caller's correct flag and five fixed
 * numbers to the GPUImageTwoInputFilter parent. It then decodes a drawable and hands it to the
 * inherited setImageBitmap.
 */
package com.pelnonex.processing.filters;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.pelnonex.R;

/**
 * After sharpening, the vin uniform chooses the edge darkening. With 1, the colour is multiplied
 * by a smoothstep of the distance from the centre, between the outer and inner vignette distances.
 * With 2 all four borders fade linearly to black across a band borderVignette wide, with 3 only
 * left and right, and with 4 only top and bottom. For example, a band of 0.1 and alpha 1 at x =
 * 0.95 mixes in 5% black, rising to 10% at the edge. Any other value leaves the edges alone. Every
 * pixel then gets the same grade: a warm multiply, saturation 0.68, gamma 1.19, red floor raised
 * to 27/255, more contrast, and an input white point of 235/255.
 */
public class GPUImageCountryFilter extends GPUImageTwoInputFilter  {
	/**
	 * With correct == 1, the pixel is sharpened with a 3x3 kernel (nine times the centre minus its
	 * eight neighbours at offset pDl, mixed in at 25%). Saturation is then raised to 1.55, and a
	 * 30% overlay blends the result with a vertical gradient between two fixed colours. In a flat
	 * area 9c minus 8c gives c, so sharpening changes nothing there. The weight k1 is 0.99 at the
	 * centre: distance 0 clamps to 0, cos 0 is 1, so k1 = 0.99. It is 0 at a corner: distance
	 * 0.707 gives 1, and cos of half pi is 0. So l1 runs from about 0.997 times the colour down to
	 * 0.7 times it. Any other correct value uses a five-point cross kernel, 5c minus four
	 * neighbours.
	 */
	public static final String SHADER_STRING =
	" precision mediump float;\n"+
	" varying vec2 textureCoordinate;\n"+
	" uniform sampler2D inputImageTexture;\n"+
	" uniform sampler2D inputImageTexture2;\n"+
	" \n"+
	"#define BlendMultiply(base, blend) \t\t(base * blend)\n"+
	" \n"+
	"#define GammaCorrection(color, gamma) pow(color, vec3(1.0 / gamma))\n"+
	"#define LevelsControlInputRange(color, minInput, maxInput)\t\t\t\tmin(max(color - vec3(minInput), vec3(0.0)) / (vec3(maxInput) - vec3(minInput)), vec3(1.0))\n"+
	"#define LevelsControlInput(color, minInput, gamma, maxInput)\t\t\t\tGammaCorrection(LevelsControlInputRange(color, minInput, maxInput), gamma)\n"+
	"#define LevelsControlOutputRange(color, minOutput, maxOutput) \t\t\tmix(vec3(minOutput), vec3(maxOutput), color)\n"+
	"#define LevelsControl(color, minInput, gamma, maxInput, minOutput, maxOutput) \tLevelsControlOutputRange(LevelsControlInput(color, minInput, gamma, maxInput), minOutput, maxOutput)\n"+
	"\n"+
	" \n"+
	" vec3 ContrastSaturationBrightness(vec3 color, float brt, float sat, float con)\n"+
	"{\n"+
	"\t// Increase or decrease theese values to adjust r, g and b color channels seperately\n"+
	"\tconst float AvgLumR = 0.5;\n"+
	"\tconst float AvgLumG = 0.5;\n"+
	"\tconst float AvgLumB = 0.5;\n"+
	"\t\n"+
	"\tconst vec3 LumCoeff = vec3(0.2125, 0.7154, 0.0721);\n"+
	"\t\n"+
	"\tvec3 AvgLumin = vec3(AvgLumR, AvgLumG, AvgLumB);\n"+
	"\tvec3 brtColor = vec3(color.r * brt, color.g * brt, color.b * brt);\n"+
	"\tvec3 intensity = vec3(dot(brtColor, LumCoeff));\n"+
	"\tvec3 satColor = mix(intensity, brtColor, sat);\n"+
	"\tvec3 conColor = mix(AvgLumin, satColor, con);\n"+
	"\treturn conColor;\n"+
	"}\n"+
	" \n"+
	" vec4 lookup(vec4 color)\n"+
	"{\n"+
	"\treturn vec4(texture2D(inputImageTexture2, vec2(color.r, 0.0)).r, texture2D(inputImageTexture2, vec2(color.g, 0.0)).g, texture2D(inputImageTexture2, vec2(color.b, 0.0)).b, 1.0);\n"+
	"}\n"+
	"  \n"+
	"#define BlendOverlayf(base, blend) \t(base < 0.5 ? (2.0 * base * blend) : (1.0 - 2.0 * (1.0 - base) * (1.0 - blend)))\n"+
	"#define Blend(base, blend, funcf) \t\tvec3(funcf(base.r, blend.r), funcf(base.g, blend.g), funcf(base.b, blend.b))\n"+
	"#define BlendOverlay(base, blend) \t\tBlend(base, blend, BlendOverlayf)\n"+
	" \n"+
	" const float PI = 3.141579;\n"+
	" uniform float pDl;\n"+
	" const vec2 midway = vec2(0.5, 0.5);\n"+
	" \n"+
	" uniform int correct;\n"+
	" uniform int vin;\n"+
	" uniform float outerVignetteDistance;\n"+
	" uniform float innerVignetteDistance;\n"+
	" uniform float borderVignette;\n"+
	" uniform float borderVignetteAlpha;\n"+
	" \n"+
	" void main(void)\n"+
	"{\n"+
	"\tvec3 color = texture2D(inputImageTexture, textureCoordinate).rgb;\n"+
    "    \n"+
    "    if (correct == 1)\n"+
    "    {\n"+
    "        vec3 sharpenCol = color * 9.0;\n"+
    "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(-pDl,-pDl)).rgb;\n"+
    "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(-pDl,pDl)).rgb;\n"+
    "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(pDl,pDl)).rgb;\n"+
    "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(pDl,-pDl)).rgb;\n"+
    "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(0.0,-pDl)).rgb;\n"+
    "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(-pDl,0.0)).rgb;\n"+
    "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(pDl,0.0)).rgb;\n"+
    "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(0.0,pDl)).rgb;\n"+
    "        \n"+
    "        color = mix(color, sharpenCol, 0.25);\n"+
    "        color = ContrastSaturationBrightness(color, 1.0, 1.55, 1.0);\n"+
    "        \n"+
    "        vec2 tmpD = textureCoordinate - midway;\n"+
    "        float R1 = 0.707;\n"+
    "        float R2 = 0.3*R1;\n"+
    "        float k1 = (sqrt(tmpD.x*tmpD.x + tmpD.y*tmpD.y)-R2)/(R1-R2);\n"+
    "        k1 = max(0.0, min(1.0, k1));\n"+
    "        k1 = 0.99*(1.0 - pow(1.0-cos(PI*0.5*k1), 1.4));\n"+
    "        \n"+
    "        vec3 c1 = vec3(0.99, 0.89, 0.51);\n"+
    "        vec3 c2 = vec3(0.17, 0.56, 0.92);\n"+
    "\n"+
    "        vec3 l1 = color.rgb*(0.7+0.3*k1);\n"+
    "        vec3 l2 = mix(c2,c1, textureCoordinate.y);\n"+
    "        color = mix(color.rgb, vec3(BlendOverlayf(l1.r, l2.r),BlendOverlayf(l1.g, l2.g),BlendOverlayf(l1.b, l2.b)), 0.3);\n"+
    "    } else {\n"+
    "        vec3 sharpenCol = color * 5.0;\n"+
    "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(0.0,-pDl)).rgb;\n"+
    "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(-pDl,0.0)).rgb;\n"+
    "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(pDl,0.0)).rgb;\n"+
    "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(0.0,pDl)).rgb;\n"+
    "        \n"+
    "        color = mix(color, sharpenCol, 0.25);\n"+
    "    }\n"+
    "    \n"+
	"\tif (vin == 1)\n"+
    "    {\n"+
    "        color *= smoothstep(outerVignetteDistance, innerVignetteDistance, distance(textureCoordinate, midway));\n"+
    "    } else {\n"+
    "        if ((vin == 2 || vin == 3) && textureCoordinate.x > 1.0 - borderVignette)\n"+
    "            color = mix(color, vec3(0.0, 0.0, 0.0), (-(1.0 - borderVignette) + textureCoordinate.x) * borderVignetteAlpha);\n"+
    "        if ((vin == 2 || vin == 3) && textureCoordinate.x < borderVignette)\n"+
    "            color = mix(color, vec3(0.0, 0.0, 0.0), (borderVignette - textureCoordinate.x) * borderVignetteAlpha);\n"+
    "        if ((vin == 2 || vin == 4) && textureCoordinate.y > 1.0 - borderVignette)\n"+
    "            color = mix(color, vec3(0.0, 0.0, 0.0), (-(1.0 - borderVignette) + textureCoordinate.y) * borderVignetteAlpha);\n"+
    "        if ((vin == 2 || vin == 4) && textureCoordinate.y < borderVignette)\n"+
    "            color = mix(color, vec3(0.0, 0.0, 0.0), (borderVignette - textureCoordinate.y) * borderVignetteAlpha);\n"+
    "    }\n"+
    "        \n"+
	"\tvec3 color2 = vec3(252.0/255.0, 243.0/255.0, 214.0/255.0);\n"+
	"\t\n"+
	"\tcolor = BlendMultiply(color, color2);\n"+
    "    \n"+
	"\tcolor = ContrastSaturationBrightness(color, 1.0, 0.68, 1.01);\n"+
	"\tcolor = GammaCorrection(color, 1.19);\n"+
    "    \n"+
	"\tcolor.r = LevelsControlOutputRange(color, 27.0/255.0, 1.0).r;\n"+
    "    \n"+
	"\tcolor = ContrastSaturationBrightness(color, 1.02, 0.87, 1.05);\n"+
	"\t\n"+
	"\tcolor = LevelsControlInput(color, 0.0, 0.92, 235.0/255.0);\n"+
    "    \n"+
    "    gl_FragColor = vec4(color, 1.0);\n"+
	"}\n"; 
	
	
	
	
	
	
	/**
	 * The correct flag is forwarded unchanged with fixed numbers to the parent. The shader treats
	 * only the value 1 as the stronger mode. The Context is used here only to reach the app
	 * resources for the bitmap.
	 */
	public GPUImageCountryFilter(Context context, int correct) {
		super(SHADER_STRING, correct, 1, 0.2067f, 1.0481f, 0.1048f, 2.0673f);
		// The lookup_texas drawable is decoded from the app resources on each construction and
		// given to the inherited setImageBitmap. The shader's lookup helper reads
		// inputImageTexture2 along row 0, using each channel's value as the x coordinate.
		setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.lookup_texas));
	}




}
