/*
 * Builds a two-input GPU image filter from an inline GLSL fragment shader plus a bundled curve
 * bitmap. The constructor hands the shader source, the caller's correct flag and fixed numeric
 * settings to GPUImageTwoInputFilter, then supplies the curve image. Per pixel, the shader
 * sharpens, optionally boosts saturation and adds a vertical colour tint, optionally darkens
 * toward the centre or edges, and finally remaps each channel through the curve image.
 */
package com.pelnonex.processing.filters;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.pelnonex.R;

/**
 * Adds no state or overrides of its own; all behaviour comes from the shader text and the
 * constructor arguments.
 */
public class GPUImageHappynessFilter extends GPUImageTwoInputFilter
{
    /**
     * When correct is 1, a 3x3 sharpen (nine times the centre minus eight neighbours pDl away) is
     * mixed in at 25%, saturation is set to 1.55 (brightness and contrast stay at 1.0), and the
     * result is overlay-blended at 30% with a gradient running from blue at y=0 to yellow at y=1.
     * Otherwise only a 5-point sharpen is applied. The overlay base is scaled by 0.7+0.3*k1. At
     * the centre k1 is clamped to 0 and maps to 0.99, giving a scale of 0.997. Near a corner
     * (distance 0.707), k1 is 1 and maps to about 0.
     */
    public static final String SHADER_STRING = " precision mediump float;\n" +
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
            "  \n" +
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
            "    if (vin == 1)\n" +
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
            "    \n" +
            "    gl_FragColor = color;\n" +
            "}\n";

    /**
     * correct selects the shader's full path when it is 1 and the sharpen-only path for any other
     * value. Context is used only to reach the app's resources.
     */
    public GPUImageHappynessFilter(Context context, int correct) {
        // The vignette uniform takes 1 for a smoothstep radial falloff, 2 for all four edges, 3
        // for left/right only and 4 for top/bottom only. Any other value gives no vignette. Edge
        // darkening is the depth into the border times borderVignetteAlpha; for example, with a
        // border of 0.1, x=0.95 gives a weight of 0.05*alpha.
        super(SHADER_STRING, correct, 4, 0.1106f, 1.6058f, 0.1606f, 1.1058f);
        // The decoded bitmap is passed to setImageBitmap. The shader's final step reads
        // inputImageTexture2 along its y=0 row, using the red channel for red, green for green and
        // blue for blue, so this image acts as three per-channel tone curves. Its output alpha is
        // forced to 1.
        setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.lookup_happyness));
    }
}
