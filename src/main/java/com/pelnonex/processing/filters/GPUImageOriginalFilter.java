/*
 * Draws an image through a pass-through vertex shader and a fragment shader that changes pixels
 * only when its correct uniform is 1. In that case it sharpens, boosts saturation and blends in a
 * radially darkened, gradient-tinted overlay. Otherwise it writes the sampled texel as it is.
 * Unlike the lookup-based filters, no second image is supplied here, and no vignette or curve step
 * runs in main. The constructor passes both shader sources, correct and the tuning numbers to
 * GPUWhpImageFilter.
 */
package com.pelnonex.processing.filters;

/**
 * Adds no fields of its own. The overlay tint comes from mix(c2, c1, textureCoordinate.y): exactly
 * c2 = (0.17, 0.56, 0.92) at y = 0, c1 = (0.99, 0.89, 0.51) at y = 1, and their midpoint at y =
 * 0.5.
 */
public class GPUImageOriginalFilter extends GPUWhpImageFilter {
    /**
     * correct goes to the superclass along with the integer 3 and four float constants, whose
     * meaning that class defines.
     */
    public GPUImageOriginalFilter(int correct) {
        // The vertex shader copies each position straight into gl_Position and passes the first
        // two texture-coordinate components on as textureCoordinate. Because nothing is
        // transformed, the quad's positions must already be in clip space.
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
                SHADER_STRING, correct, 3, 0.3654f, 1.5192f, 0.1519f, 3.6538f);
    }

    /**
     * When correct is 1, the texel is sharpened as 9 × itself minus its eight pDl-spaced
     * neighbours, mixed in at 25%. Saturation is then pushed to 1.55 by moving each channel away
     * from its luminance: intensity 0.5 and red 0.6 give 0.655. Brightness and contrast of 1.0
     * leave colour unchanged. k1 falls from 0.99 at the centre to 0 at a corner, so the overlay
     * base is the colour scaled from about 0.997 to 0.7. overlayBlend returns 2·base·blend below
     * 0.5 (0.4 and 0.56 give 0.448) and 1 − 2(1 − base)(1 − blend) otherwise. That result is mixed
     * in at 30%, with alpha set to 1.
     */
    public static final String SHADER_STRING =
            " precision highp float;\n" +
                    " varying vec2 textureCoordinate;\n" +
                    " \n" +
                    " uniform sampler2D inputImageTexture;\n" +
                    " uniform sampler2D inputImageTexture2; // additional texture\n" +
                    " \n" +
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
                    " float overlayBlend(float base, float blend)\n" +
                    " {\n" +
                    "     if (base < 0.5)\n" +
                    "     {\n" +
                    "         return (2.0 * base * blend);\n" +
                    "     }else{\n" +
                    "         return (1.0 - 2.0 * (1.0 - base) * (1.0 - blend) );\n" +
                    "     }\n" +
                    " }\n" +
                    " \n" +
                    " vec3 overlayColor(vec3 base, vec3 blend)\n" +
                    " {\n" +
                    "     return vec3(overlayBlend(base.r, blend.r),overlayBlend(base.g, blend.g),overlayBlend(base.b, blend.b) );\n" +
                    " }\n" +
                    " \n" +
                    " const vec3 grayv = vec3(0.333);\n" +
                    " const float PI = 3.141579;\n" +
                    " uniform float pDl;\n" +
                    " \n" +
                    " const float desaturation = 0.5;\n" +
                    " const vec3 luminanceCoeff = vec3(0.299, 0.587, .114);\n" +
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
                    "        color = vec4(mix(color.rgb, overlayColor(color.rgb*(0.7+0.3*k1), mix(c2,c1, textureCoordinate.y)), 0.3), 1.0);\n" +
                    "    }\n" +
                    "\n" +
                    "     gl_FragColor = color;\n" +
                    " }";
}
