/*
 * Builds a two-input GPU fragment shader that sharpens each pixel, optionally tints and saturates
 * it, darkens it with a radial or edge vignette, then remaps every channel through a second
 * texture and raises contrast slightly. The Java side only holds the shader source and, on
 * construction, hands it with fixed numeric settings to GPUImageTwoInputFilter and attaches a
 * bitmap decoded from a drawable resource. The shader's `correct` uniform picks the strong 9-tap
 * sharpen plus colour grading path or a lighter 5-tap sharpen, and `vin` picks the vignette style.
 */
package com.pelnonex.processing.filters;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.pelnonex.R;

/**
 * Instant2 GPUImage filter implementation.
 */
public class GPUImageInstant2Filter extends GPUImageTwoInputFilter
{

    /**
     * In both sharpen kernels the centre weight equals the neighbour count plus one, so a flat
     * region keeps its colour (9c − 8c = c) and only edges are boosted before the 25% mix. In the
     * corrected path k1 fades from 0.99 at the centre to 0 at the corners: at distance 0 the
     * clamped ratio is 0, cos(0) = 1, the pow term is 0, so k1 = 0.99. At distance 0.707 the ratio
     * is 1 and the pow term is about 1, so k1 ≈ 0. The overlay base l1 therefore ranges from about
     * 0.997·color down to 0.7·color, blended 30% against a vertical gradient between c2 and c1.
     * With vin 2 or 3 the left and right bands darken, and with 2 or 4 the top and bottom bands
     * do. For example, borderVignette 0.1 at x = 0.95 mixes toward black by
     * 0.05·borderVignetteAlpha. lookup() reads each channel from row y = 0 of inputImageTexture2
     * and forces alpha to 1. The final contrast of 1.05 maps 0.7 to 0.5 + 1.05·0.2 = 0.71.
     */
    public static final String SHADER_STRING =" precision mediump float;\n" +
            " varying vec2 textureCoordinate;\n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform sampler2D inputImageTexture2;\n" +
            " \n" +
            " // For all settings: 1.0 = 100% 0.5=50% 1.5 = 150%\n" +
            " vec4 ContrastSaturationBrightness(vec4 color, float brt, float sat, float con)\n" +
            "{\n" +
            "\t// Increase or decrease theese values to adjust r, g and b color channels seperately\n" +
            "\tconst float AvgLumR = 0.5;\n" +
            "\tconst float AvgLumG = 0.5;\n" +
            "\tconst float AvgLumB = 0.5;\n" +
            "\t\n" +
            "\tconst vec3 LumCoeff = vec3(0.2125, 0.7154, 0.0721);\n" +
            "\t\n" +
            "\tvec3 AvgLumin = vec3(AvgLumR, AvgLumG, AvgLumB);\n" +
            "\tvec3 brtColor = vec3(color.r * brt, color.g * brt, color.b * brt);\n" +
            "\tvec3 intensity = vec3(dot(brtColor, LumCoeff));\n" +
            "\tvec3 satColor = mix(intensity, brtColor, sat);\n" +
            "\tvec3 conColor = mix(AvgLumin, satColor, con);\n" +
            "\treturn vec4(conColor, 1.0);\n" +
            "}\n" +
            " \n" +
            " vec4 lookup(vec4 color)\n" +
            "{\n" +
            "\treturn vec4(texture2D(inputImageTexture2, vec2(color.r, 0.0)).r, texture2D(inputImageTexture2, vec2(color.g, 0.0)).g, texture2D(inputImageTexture2, vec2(color.b, 0.0)).b, 1.0);\n" +
            "}\n" +
            " \n" +
            "#define BlendOverlayf(base, blend) \t(base < 0.5 ? (2.0 * base * blend) : (1.0 - 2.0 * (1.0 - base) * (1.0 - blend)))\n" +
            "#define Blend(base, blend, funcf) \t\tvec3(funcf(base.r, blend.r), funcf(base.g, blend.g), funcf(base.b, blend.b))\n" +
            "#define BlendOverlay(base, blend) \t\tBlend(base, blend, BlendOverlayf)\n" +
            " \n" +
            " const float PI = 3.141579;\n" +
            " uniform float pDl;\n" +
            " const vec2 midway = vec2(0.5, 0.5);\n" +
            " \n" +
            " uniform int correct;\n" +
            " uniform int vin;\n" +
            " uniform float outerVignetteDistance;\n" +
            " uniform float innerVignetteDistance;\n" +
            " uniform float borderVignette;\n" +
            " uniform float borderVignetteAlpha;\n" +
            " \n" +
            " void main(void)\n" +
            "{\n" +
            "\tvec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    \n" +
            "    if (correct == 1)\n" +
            "    {\n" +
            "        vec4 sharpenCol = color * 9.0;\n" +
            "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(-pDl,-pDl));\n" +
            "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(-pDl,pDl));\n" +
            "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(pDl,pDl));\n" +
            "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(pDl,-pDl));\n" +
            "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(0.0,-pDl));\n" +
            "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(-pDl,0.0));\n" +
            "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(pDl,0.0));\n" +
            "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(0.0,pDl));\n" +
            "        \n" +
            "        color = mix(color, sharpenCol, 0.25);\n" +
            "        color = ContrastSaturationBrightness(color, 1.0, 1.55, 1.0);\n" +
            "        \n" +
            "        vec2 tmpD = textureCoordinate - midway;\n" +
            "        float R1 = 0.707;\n" +
            "        float R2 = 0.3*R1;\n" +
            "        float k1 = (sqrt(tmpD.x*tmpD.x + tmpD.y*tmpD.y)-R2)/(R1-R2);\n" +
            "        k1 = max(0.0, min(1.0, k1));\n" +
            "        k1 = 0.99*(1.0 - pow(1.0-cos(PI*0.5*k1), 1.4));\n" +
            "        \n" +
            "        vec3 c1 = vec3(0.99, 0.89, 0.51);\n" +
            "        vec3 c2 = vec3(0.17, 0.56, 0.92);\n" +
            "        vec3 l1 = color.rgb*(0.7+0.3*k1);\n" +
            "        vec3 l2 = mix(c2,c1, textureCoordinate.y);\n" +
            "        color = vec4(mix(color.rgb, vec3(BlendOverlayf(l1.r, l2.r),BlendOverlayf(l1.g, l2.g),BlendOverlayf(l1.b, l2.b)), 0.3), 1.0);\n" +
            "    } else {\n" +
            "        vec4 sharpenCol = color * 5.0;\n" +
            "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(0.0,-pDl));\n" +
            "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(-pDl,0.0));\n" +
            "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(pDl,0.0));\n" +
            "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(0.0,pDl));\n" +
            "        \n" +
            "        color = mix(color, sharpenCol, 0.25);\n" +
            "    }\n" +
            "    \n" +
            "\tif (vin == 1)\n" +
            "    {\n" +
            "        color *= smoothstep(outerVignetteDistance, innerVignetteDistance, distance(textureCoordinate, midway));\n" +
            "    } else {\n" +
            "        if ((vin == 2 || vin == 3) && textureCoordinate.x > 1.0 - borderVignette)\n" +
            "            color = mix(color, vec4(0.0, 0.0, 0.0, 1.0), (-(1.0 - borderVignette) + textureCoordinate.x) * borderVignetteAlpha);\n" +
            "        else if ((vin == 2 || vin == 3) && textureCoordinate.x < borderVignette)\n" +
            "            color = mix(color, vec4(0.0, 0.0, 0.0, 1.0), (borderVignette - textureCoordinate.x) * borderVignetteAlpha);\n" +
            "        if ((vin == 2 || vin == 4) && textureCoordinate.y > 1.0 - borderVignette)\n" +
            "            color = mix(color, vec4(0.0, 0.0, 0.0, 1.0), (-(1.0 - borderVignette) + textureCoordinate.y) * borderVignetteAlpha);\n" +
            "        else if ((vin == 2 || vin == 4) && textureCoordinate.y < borderVignette)\n" +
            "            color = mix(color, vec4(0.0, 0.0, 0.0, 1.0), (borderVignette - textureCoordinate.y) * borderVignetteAlpha);\n" +
            "    }\n" +
            "    \n" +
            "\tcolor = lookup(color);\n" +
            "    color = ContrastSaturationBrightness(color, 1.0, 1.0, 1.05);\n" +
            "    \n" +
            "    gl_FragColor = color;\n" +
            "}\n";

    /**
     * The `correct` value is forwarded unchanged to the superclass together with this filter's
     * shader source.
     */
    public GPUImageInstant2Filter(Context context, int correct) {
        // These numeric settings are fixed for every instance and are not derived from `context`
        // or `correct`.
        super(SHADER_STRING, correct, 3, 0.1923f, 1.5192f, 0.1519f, 1.9231f);

        // The drawable is decoded on each construction, so every instance decodes its own bitmap
        // before it is passed to setImageBitmap.
        setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.lookup_airy));
    }
}
