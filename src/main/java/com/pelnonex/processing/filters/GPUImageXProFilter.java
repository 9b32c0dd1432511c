/*
 * Defines a single-pass colour-grading filter for the GPUImage pipeline. A fixed vertex shader
 * passes each position and texture coordinate straight through, and the fragment shader computes
 * every output pixel from the one sample of inputImageTexture at that coordinate. The grade takes
 * no parameters, so no uniform is set from Java and the whole effect lives in the shader constant.
 * Output alpha is always 1.0, so any source transparency is dropped.
 */
package com.pelnonex.processing.filters;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class GPUImageXProFilter extends GPUImageFilter {

    /**
     * Each fragment step feeds the next: vignette, red and blue input levels, a brightness and
     * contrast lift, full-colour levels, per-channel levels, a second contrast lift, a blue output
     * squeeze, then a multiply by the tint (252, 255, 235)/255, which cuts blue most. The vignette
     * factor is smoothstep(1.4, 0.2, d) of the distance from centre: d = 0 clamps to 1 and keeps
     * the pixel, while a corner at d ≈ 0.707 gives t ≈ 0.578 and a factor ≈ 0.62. Levels rescale
     * first, so red 0.5 with minimum 28/255 becomes ≈ 0.438, and gamma 1.09 then lifts it to ≈
     * 0.469.
     */
    public static final String SHADER_STRING ="" +
            " precision mediump float;\n" +
            " varying vec2 textureCoordinate;\n" +
            " \n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform sampler2D inputImageTexture2; // additional texture\n" +
            " \n" +
            " const vec3 grayv = vec3(0.333);\n" +
            " const float PI = 3.141579;\n" +
            " const float pDl = 0.0019;\n" +
            " \n" +
            " const float outerVignetteDistance = 1.4;\n" +
            " const float innerVignetteDistance = 0.2;\n" +
            " const vec3 luminanceCoeff = vec3(0.299, 0.587, .114);\n" +
            " const vec2 midway = vec2(0.5, 0.5);\n" +
            "\n" +
            " vec3 ContrastSaturationBrightness(vec3 color, float brt, float sat, float con)\n" +
            "{\n" +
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
            "\treturn conColor;\n" +
            "}\n" +
            "\n" +
            " /*\n" +
            "  ** Vector3 blending modes\n" +
            "  */\n" +
            " \n" +
            " // Component wise blending\n" +
            "#define Blend(base, blend, funcf) \t\tvec3(funcf(base.r, blend.r), funcf(base.g, blend.g), funcf(base.b, blend.b))\n" +
            "\n" +
            "#define BlendOverlayf(base, blend) \t(base < 0.5 ? (2.0 * base * blend) : (1.0 - 2.0 * (1.0 - base) * (1.0 - blend)))\n" +
            "#define BlendOverlay(base, blend) \t\tBlend(base, blend, BlendOverlayf)\n" +
            "#define BlendMultiply(base, blend) \t\t(base * blend)\n" +
            " /*\n" +
            "  ** Gamma correction\n" +
            "  ** Details: http://shadernotes.example/2009/01/22/photoshop-gamma-correction-shader/\n" +
            "  */\n" +
            " \n" +
            "#define GammaCorrection(color, gamma) pow(color, vec3(1.0 / gamma))\n" +
            " \n" +
            "/*\n" +
            " ** Levels control (input (+gamma), output)\n" +
            " ** Details: http://shadernotes.example/2009/01/28/levels-control-shader/\n" +
            " */\n" +
            " \n" +
            "#define LevelsControlInputRange(color, minInput, maxInput)\t\t\t\tmin(max(color - vec3(minInput), vec3(0.0)) / (vec3(maxInput) - vec3(minInput)), vec3(1.0))\n" +
            "#define LevelsControlInput(color, minInput, gamma, maxInput)\t\t\t\tGammaCorrection(LevelsControlInputRange(color, minInput, maxInput), gamma)\n" +
            "#define LevelsControlOutputRange(color, minOutput, maxOutput) \t\t\tmix(vec3(minOutput), vec3(maxOutput), color)\n" +
            "#define LevelsControl(color, minInput, gamma, maxInput, minOutput, maxOutput) \tLevelsControlOutputRange(LevelsControlInput(color, minInput, gamma, maxInput), minOutput, maxOutput)\n" +
            "\n" +
            " void main()\n" +
            "{\n" +
            "  \tvec3 pcolor = texture2D(inputImageTexture, textureCoordinate).rgb;\n" +
            "    \n" +
            "    pcolor *= smoothstep(outerVignetteDistance, innerVignetteDistance, distance(textureCoordinate, midway));\n" +
            "\t\n" +
            "\tvec3 player = vec3(252.0/255.0, 1.0, 235.0/255.0);\n" +
            "    \n" +
            "    //pcolor = LevelsControl(pcolor, 0.0, 0.97, 1.0, 0.0, 1.0);\n" +
            "    pcolor = vec3(LevelsControl(pcolor.r, 28.0/255.0, 1.09, 1.0, 0.0, 1.0).r, pcolor.g, LevelsControl(pcolor.b, 0.0, 1.13, 1.0, 45.0/255.0, 1.0).b);\n" +
            "    \n" +
            "    pcolor = ContrastSaturationBrightness(pcolor, 1.0 + 12.0/500.0, 1.0, 1.0 + 50.0/300.0);\n" +
            "    \n" +
            "    pcolor = LevelsControl(pcolor, 5.0/255.0, 1.03, 243.0/255.0, 0.0, 238.0/255.0);\n" +
            "    pcolor = vec3(LevelsControl(pcolor.r, 49.0/255.0, 2.35, 1.0, 11.0/255.0, 232.0/255.0).r, LevelsControl(pcolor.g, 0.0, 1.14, 1.0, 0.0, 250.0/255.0).g, LevelsControl(pcolor.b, 0.0, 0.57, 1.0, 56.0/255.0, 238.0/255.0).b);\n" +
            "    \n" +
            "    pcolor = ContrastSaturationBrightness(pcolor, 1.0, 1.0, 1.0 + 26.0/300.0);\n" +
            "    \n" +
            "    pcolor.b = LevelsControl(pcolor.b, 0.0, 1.0, 1.0, 14.0/255.0, 241.0/255.0).b;\n" +
            "    //pcolor.b = LevelsControl(pcolor.b, 0.0, 1.0, 1.0, 14.0/255.0, 1.0).b;\n" +
            "    \n" +
            "    pcolor = BlendMultiply(pcolor, player);\n" +
            "    \n" +
            "   \tgl_FragColor = vec4(pcolor, 1.0);\n" +
            "}";

    /**
     * Supplies a pass-through vertex shader that copies position to gl_Position and the xy of the
     * texture coordinate into the varying the fragment shader samples with. The attribute names
     * must match the ones the parent filter binds its vertex data to, or the quad is not drawn
     * correctly.
     */
    public GPUImageXProFilter() {
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", SHADER_STRING);
    }
}
