/*
 * Packages a fixed colour look as one GLSL fragment shader plus an inline pass-through vertex
 * shader, both handed to the GPUWhpImageFilter base class along with constructor values. For each
 * pixel the shader sharpens the image, optionally applies a centre-weighted gradient overlay, and
 * optionally darkens the frame. It then always runs the same chain of desaturated overlay, levels,
 * contrast and multiply steps. The int uniforms correct and vin pick the branches, while pDl sets
 * the neighbour spacing and the four vignette floats shape the darkening. The class keeps no
 * fields, so every per-instance setting goes through the base constructor.
 */
package com.pelnonex.processing.filters;

/**
 * Shader helpers: ContrastSaturationBrightness scales by brt, then mixes from the pixel's
 * luminance toward it by sat (1.55 boosts saturation, 0.7 pulls 30% toward gray), then mixes from
 * mid-gray 0.5 by con. BlendOverlayf returns 2*base*blend below 0.5 and 1 - 2(1-base)(1-blend)
 * otherwise. LevelsControl clamps (c - minIn)/(maxIn - minIn) to 0..1, raises it to 1/gamma and
 * maps it into minOut..maxOut. For example, the red levels step with maxIn 228/255 and minOut
 * 23/255 turns 0.8 into about 0.895 and then about 0.904.
 */
public class GPUImageBrannanFilter extends GPUWhpImageFilter {

    /**
     * In main(), sharpening subtracts 8 neighbours (correct == 1) or 4 neighbours, each pDl away,
     * from 9 or 5 times the centre, so the weights sum to 1 and flat areas keep their colour
     * before the 25% mix. The radial factor k1 is 0.99 at the centre (distance 0 clamps to 0, and
     * cos 0 is 1) and 0 at a corner (distance about 0.707 clamps to 1). So l1 falls from about
     * 0.997 to 0.7 of the colour and is overlaid at 30% on a gradient running from c2 at y = 0 to
     * c1 at y = 1.
     */
    public static final String SHADER_STRING = " precision mediump float;\n" +
            " varying vec2 textureCoordinate;\n" +
            " \n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform sampler2D inputImageTexture2; // additional texture\n\n" +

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
            " \n" +
            " vec3 Desaturate(vec3 color, float Desaturation)\n" +
            "{\n" +
            "\tvec3 grayXfer = vec3(0.3, 0.59, 0.11);\n" +
            "\tvec3 gray = vec3(dot(grayXfer, color));\n" +
            "\treturn mix(color, gray, Desaturation);\n" +
            "}\n" +
            "\n\n" +
            "#define Blend(base, blend, funcf) vec3(funcf(base.r, blend.r), funcf(base.g, blend.g), funcf(base.b, blend.b))\n" +
            "\n" +
            "#define BlendOverlayf(base, blend) (base < 0.5 ? (2.0 * base * blend) : (1.0 - 2.0 * (1.0 - base) * (1.0 - blend)))\n" +
            "#define BlendOverlay(base, blend) Blend(base, blend, BlendOverlayf)\n" +
            "#define BlendMultiply(base, blend) \t\t(base * blend)\n" +
            "\n" +
            "#define GammaCorrection(color, gamma) pow(color, vec3(1.0 / gamma))\n" +
            " \n" +
            "#define LevelsControlInputRange(color, minInput, maxInput)\t\t\t\tmin(max(color - vec3(minInput), vec3(0.0)) / (vec3(maxInput) - vec3(minInput)), vec3(1.0))\n" +
            "#define LevelsControlInput(color, minInput, gamma, maxInput)\t\t\t\tGammaCorrection(LevelsControlInputRange(color, minInput, maxInput), gamma)\n" +
            "#define LevelsControlOutputRange(color, minOutput, maxOutput) \t\t\tmix(vec3(minOutput), vec3(maxOutput), color)\n" +
            "#define LevelsControl(color, minInput, gamma, maxInput, minOutput, maxOutput) \tLevelsControlOutputRange(LevelsControlInput(color, minInput, gamma, maxInput), minOutput, maxOutput)\n" +
            " \n" +
            " const float PI = 3.141579;\n" +
            " uniform float pDl;\n" +
            " \n" +
            " const vec2 midway = vec2(0.5, 0.5);\n" +
            " \n" +
            " uniform int correct;\n" +
            " uniform int vin;\n" +
            " uniform float outerVignetteDistance;\n" +
            " uniform float innerVignetteDistance;\n" +
            " uniform float borderVignette;\n" +
            " uniform float borderVignetteAlpha;\n" +
            " \n" +
            " const float topBottom = 0.125;\n" +

            "\n void main(void)\n" +
            "{\n" +
            "\tvec3 color = texture2D(inputImageTexture, textureCoordinate).rgb;\n" +
            "    \n" +
            "    if (correct == 1)\n" +
            "    {\n" +
            "        vec3 sharpenCol = color * 9.0;\n" +
            "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(-pDl,-pDl)).rgb;\n" +
            "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(-pDl,pDl)).rgb;\n" +
            "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(pDl,pDl)).rgb;\n" +
            "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(pDl,-pDl)).rgb;\n" +
            "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(0.0,-pDl)).rgb;\n" +
            "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(-pDl,0.0)).rgb;\n" +
            "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(pDl,0.0)).rgb;\n" +
            "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(0.0,pDl)).rgb;\n" +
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
            "\n" +
            "        vec3 l1 = color.rgb*(0.7+0.3*k1);\n" +
            "        vec3 l2 = mix(c2,c1, textureCoordinate.y);\n" +
            "        color = mix(color.rgb, vec3(BlendOverlayf(l1.r, l2.r),BlendOverlayf(l1.g, l2.g),BlendOverlayf(l1.b, l2.b)), 0.3);\n" +
            "    } else {\n" +
            "        vec3 sharpenCol = color * 5.0;\n" +
            "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(0.0,-pDl)).rgb;\n" +
            "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(-pDl,0.0)).rgb;\n" +
            "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(pDl,0.0)).rgb;\n" +
            "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(0.0,pDl)).rgb;\n" +
            "        \n" +
            "        color = mix(color, sharpenCol, 0.25);\n" +
            "    }\n" +
            "    if (vin == 1)\n" +
            "    {\n" +
            "        color *= smoothstep(outerVignetteDistance, innerVignetteDistance, distance(textureCoordinate, midway));\n" +
            "    } else {\n" +
            "        if ((vin == 2 || vin == 3) && textureCoordinate.x > 1.0 - borderVignette)\n" +
            "            color = mix(color, vec3(0.0, 0.0, 0.0), (-(1.0 - borderVignette) + textureCoordinate.x) * borderVignetteAlpha);\n" +
            "        if ((vin == 2 || vin == 3) && textureCoordinate.x < borderVignette)\n" +
            "            color = mix(color, vec3(0.0, 0.0, 0.0), (borderVignette - textureCoordinate.x) * borderVignetteAlpha);\n" +
            "        if ((vin == 2 || vin == 4) && textureCoordinate.y > 1.0 - borderVignette)\n" +
            "            color = mix(color, vec3(0.0, 0.0, 0.0), (-(1.0 - borderVignette) + textureCoordinate.y) * borderVignetteAlpha);\n" +
            "        if ((vin == 2 || vin == 4) && textureCoordinate.y < borderVignette)\n" +
            "            color = mix(color, vec3(0.0, 0.0, 0.0), (borderVignette - textureCoordinate.y) * borderVignetteAlpha);\n" +
            "    }\n\n" +
            "    vec3 color2 = Desaturate(color, 1.0);\n" +
            "    color = ContrastSaturationBrightness(color, 1.0, 0.7, 1.0);\n" +
            "\tcolor = mix(color, vec3(BlendOverlayf(color.r, color2.r),BlendOverlayf(color.g, color2.g),BlendOverlayf(color.b, color2.b)), 0.37);\n" +
            "\t\n" +
            "    color = LevelsControl(color, 0.0, 1.0, 1.0, 9.0/255.0, 1.0);\n" +
            "    color = vec3(LevelsControl(color.r, 0.0, 1.0, 228.0/255.0, 23.0/255.0, 1.0).r, color.g, LevelsControl(color.b, 0.0, 1.0, 239.0/255.0, 12.0/255.0, 1.0).b);\n" +
            "    \n" +
            "    color = ContrastSaturationBrightness(color, 1.0 - 10.0/500.0, 1.0, 1.0 + 5.0/150.0);\n" +
            "    \n" +
            "    vec3 player = vec3(1.0, 248.0/255.0, 242.0/255.0);\n" +
            "    \n" +
            "    color = LevelsControl(color, 9.0/255.0, 0.91, 1.0, 7.0/255.0, 1.0);\n" +
            "    color = vec3(color.r, LevelsControl(color.g, 0.0, 1.0, 224.0/255.0, 3.0/255.0, 1.0).g, LevelsControl(color.b, 0.0, 0.94, 1.0, 18.0/255.0, 1.0).b);\n" +
            "    \n" +
            "    color = ContrastSaturationBrightness(color, 1.0 - 4.0/500.0, 1.0, 1.0 + 15.0/150.0);\n" +
            "    \n" +
            "    color = BlendMultiply(color, player);\n" +
            "    \n" +
            "   \tgl_FragColor = vec4(color, 1.0);\n" +
            "}";

    /**
     * vin == 1 multiplies the colour by a smoothstep of the distance from the centre, between
     * outerVignetteDistance and innerVignetteDistance. vin 2 darkens all four edges, 3 only left
     * and right, and 4 only top and bottom, each ramping linearly inside a band borderVignette
     * wide. With borderVignette 0.1 and borderVignetteAlpha 1, a pixel at x = 0.95 is mixed 5%
     * toward black. Any other vin value leaves the frame undimmed, and the colour chain after that
     * block runs for every correct and vin.
     */
    public GPUImageBrannanFilter(int correct) {
        // The vertex shader copies position straight to gl_Position and forwards the xy texture
        // coordinate, so the quad is drawn as given. The caller's correct and the fixed values 1,
        // .3221f, .8788f, .1279f and 3.2212f go to the base constructor unchanged.
        super("attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        " \n" +
                        "varying vec2 textureCoordinate;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = position;\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "}",
                SHADER_STRING, correct, 1, .3221f, .8788f, .1279f, 3.2212f);
    }
}
