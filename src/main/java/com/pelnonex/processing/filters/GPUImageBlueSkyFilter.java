/*
 * Creates a one-pass filter from GPUImageTwoInputFilter's vertex shader, the inline fragment
 * shader below and fixed vignette settings. GPUWhpImageFilter takes these settings, and no extra
 * texture is involved.
 */
package com.pelnonex.processing.filters;

/**
 * Blue sky look in a single fragment pass: sharpen, optional vignette, then a cool blue tone that
 * is strongest at the top of the picture.
 */
public class GPUImageBlueSkyFilter extends GPUWhpImageFilter {
    public GPUImageBlueSkyFilter(int correct) {
        // The arguments follow the order of GPUImageTwoInputFilter's long constructor: vin 1 (the
        // vignette is always applied), innerVignetteDistance 0.3, outerVignetteDistance 1.2,
        // borderVignette 0.1 and borderVignetteAlpha 2.0.
        super(GPUImageTwoInputFilter.VERTEX_SHADER, SHADER_STRING, correct, 1, 0.3f, 1.2f, 0.1f, 2.0f);
    }

    /**
     * The sharpen step takes five times the pixel minus its four neighbours at offset pDl. In a
     * flat area that gives 5c - 4c = c, so only edges change. The tint weight is 0.5 * (1 - y), so
     * where y is 0 red is scaled by 0.775 and green by 0.875, and where y is 1 nothing changes.
     * The final clamp is needed because sharpening can push channels outside 0 to 1.
     */
    public static final String SHADER_STRING =
            " precision mediump float;\n" +
            " varying vec2 textureCoordinate;\n" +
            " \n" +
            " uniform sampler2D inputImageTexture;\n" +
            " \n" +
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
            "    vec3 color = texture2D(inputImageTexture, textureCoordinate).rgb;\n" +
            "    if (correct == 1)\n" +
            "    {\n" +
            "        vec3 sharpenCol = color * 5.0;\n" +
            "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(0.0,-pDl)).rgb;\n" +
            "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(-pDl,0.0)).rgb;\n" +
            "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(pDl,0.0)).rgb;\n" +
            "        sharpenCol -= texture2D(inputImageTexture, textureCoordinate-vec2(0.0,pDl)).rgb;\n" +
            "        color = mix(color, sharpenCol, 0.25);\n" +
            "    }\n" +
            "    if (vin == 1)\n" +
            "    {\n" +
            "        color *= smoothstep(outerVignetteDistance, innerVignetteDistance, distance(textureCoordinate, midway));\n" +
            "    }\n" +
            "    vec3 sky = vec3(0.55, 0.75, 1.0);\n" +
            "    color = mix(color, color * sky, 0.5 * (1.0 - textureCoordinate.y));\n" +
            "    gl_FragColor = vec4(clamp(color, 0.0, 1.0), 1.0);\n" +
            "}";
}
