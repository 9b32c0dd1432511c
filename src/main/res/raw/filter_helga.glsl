precision mediump float;
varying vec2 textureCoordinate;

uniform sampler2D inputImageTexture;

// one texel, for the sharpening of the corrected mode
uniform float pDl;
// 1 = auto-correction on
uniform int correct;

const vec3 luminance = vec3(0.2125, 0.7154, 0.0721);

void main()
{
    vec3 color = texture2D(inputImageTexture, textureCoordinate).rgb;
    if (correct == 1) {
        vec3 sharpen = color * 5.0;
        sharpen -= texture2D(inputImageTexture, textureCoordinate + vec2(0.0, pDl)).rgb;
        sharpen -= texture2D(inputImageTexture, textureCoordinate - vec2(0.0, pDl)).rgb;
        sharpen -= texture2D(inputImageTexture, textureCoordinate + vec2(pDl, 0.0)).rgb;
        sharpen -= texture2D(inputImageTexture, textureCoordinate - vec2(pDl, 0.0)).rgb;
        color = mix(color, sharpen, 0.25);
    }
    // saturation, contrast, tint
    color = mix(vec3(dot(color, luminance)), color, 0.75);
    color = mix(vec3(0.5), color, 1.10);
    color *= vec3(1.00, 0.98, 1.04);
    gl_FragColor = vec4(clamp(color, 0.0, 1.0), 1.0);
}
