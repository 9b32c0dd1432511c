precision mediump float;
varying vec2 textureCoordinate;

uniform sampler2D inputImageTexture;
// one texel along the blur direction
uniform float pixelSize;
// kernel weights, centred on f[24]; entries outside the kernel are 0
uniform float f[48];
uniform int fLength;

void main()
{
    vec4 sum = vec4(0.0);
    for (int i = 0; i < 48; i++) {
        sum += f[i] * texture2D(inputImageTexture, textureCoordinate + float(i - 24) * vec2(pixelSize, 0.0));
    }
    gl_FragColor = vec4(sum.rgb, 1.0);
}
