precision mediump float;
varying vec2 textureCoordinate;

uniform sampler2D inputImageTexture;
// offset between taps, as a fraction of the texture
uniform float blurSize;

void main()
{
    vec2 step = vec2(0.0, blurSize);
    vec4 sum = vec4(0.0);
    sum += texture2D(inputImageTexture, textureCoordinate - 4.0 * step) * 0.05;
    sum += texture2D(inputImageTexture, textureCoordinate - 3.0 * step) * 0.09;
    sum += texture2D(inputImageTexture, textureCoordinate - 2.0 * step) * 0.12;
    sum += texture2D(inputImageTexture, textureCoordinate - step) * 0.15;
    sum += texture2D(inputImageTexture, textureCoordinate) * 0.18;
    sum += texture2D(inputImageTexture, textureCoordinate + step) * 0.15;
    sum += texture2D(inputImageTexture, textureCoordinate + 2.0 * step) * 0.12;
    sum += texture2D(inputImageTexture, textureCoordinate + 3.0 * step) * 0.09;
    sum += texture2D(inputImageTexture, textureCoordinate + 4.0 * step) * 0.05;
    gl_FragColor = vec4(sum.rgb, 1.0);
}
