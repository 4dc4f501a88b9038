/*
 * Small libretro frontend behind LibretroBridge. loadCore opens a core with dlopen, runFrame runs
 * one retro_run and draws the last frame with GLES2. The GL thread runs frames while the UI thread
 * sends input, pauses and saves states, so every entry point holds the one mutex. Core callbacks
 * run inside retro_* calls made under that mutex, so they never lock it themselves.
 */
#include <jni.h>
#include <dlfcn.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <GLES2/gl2.h>
#include <libretro.h>

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_example_dendysegaemu_LibretroBridge_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

// The retro_* entry points of the loaded core; handle is NULL when no core is loaded.
static struct {
    void *handle;
    void (*init)(void);
    void (*deinit)(void);
    void (*set_environment)(retro_environment_t);
    void (*set_video_refresh)(retro_video_refresh_t);
    void (*set_input_poll)(retro_input_poll_t);
    void (*set_input_state)(retro_input_state_t);
    void (*set_audio_sample)(retro_audio_sample_t);
    void (*set_audio_sample_batch)(retro_audio_sample_batch_t);
    void (*get_system_info)(struct retro_system_info *);
    void (*get_system_av_info)(struct retro_system_av_info *);
    bool (*load_game)(const struct retro_game_info *);
    void (*unload_game)(void);
    void (*run)(void);
    size_t (*serialize_size)(void);
    bool (*serialize)(void *, size_t);
    bool (*unserialize)(const void *, size_t);
} core;

static bool game_loaded, paused;
static void *game_data;       // ROM bytes, kept until unload for cores that take data
static char rom_dir[4096];    // answered as system and save directory
static enum retro_pixel_format pixel_format;
static unsigned pad_bits[4];  // libretro joypad bitmask per port

// Last frame as RGBA bytes.
static unsigned char *frame;
static unsigned frame_w, frame_h, frame_cap;

static struct {
    int filter, aspect, integer;
    float brightness, contrast, saturation;
    int sw, sh;
} gfx = { 8, 0, 0, 1, 1, 1, 1, 1 };

// 0: create GL objects on the next draw, 1: ready, -1: creation failed until resetGraphics.
static int gl_state;
static GLuint program, texture;
static GLint u_mode, u_src, u_out, u_bcs;

// Our button bits in order (UP = bit 0 ... R = bit 11) mapped to libretro joypad ids.
static const unsigned button_ids[12] = {
    RETRO_DEVICE_ID_JOYPAD_UP, RETRO_DEVICE_ID_JOYPAD_DOWN, RETRO_DEVICE_ID_JOYPAD_LEFT,
    RETRO_DEVICE_ID_JOYPAD_RIGHT, RETRO_DEVICE_ID_JOYPAD_A, RETRO_DEVICE_ID_JOYPAD_B,
    RETRO_DEVICE_ID_JOYPAD_START, RETRO_DEVICE_ID_JOYPAD_SELECT, RETRO_DEVICE_ID_JOYPAD_Y,
    RETRO_DEVICE_ID_JOYPAD_X, RETRO_DEVICE_ID_JOYPAD_L, RETRO_DEVICE_ID_JOYPAD_R,
};

static void log_cb(enum retro_log_level level, const char *fmt, ...) {
    if (level < RETRO_LOG_WARN) return;
    va_list ap;
    va_start(ap, fmt);
    vfprintf(stderr, fmt, ap);
    va_end(ap);
}

static bool environment_cb(unsigned cmd, void *data) {
    switch (cmd) {
    case RETRO_ENVIRONMENT_SET_PIXEL_FORMAT: {
        enum retro_pixel_format f = *(const enum retro_pixel_format *)data;
        if (f > RETRO_PIXEL_FORMAT_RGB565) return false;
        pixel_format = f;
        return true;
    }
    case RETRO_ENVIRONMENT_GET_SYSTEM_DIRECTORY:
    case RETRO_ENVIRONMENT_GET_SAVE_DIRECTORY:
        *(const char **)data = rom_dir[0] ? rom_dir : NULL;
        return true;
    case RETRO_ENVIRONMENT_GET_LOG_INTERFACE:
        ((struct retro_log_callback *)data)->log = log_cb;
        return true;
    case RETRO_ENVIRONMENT_GET_CAN_DUPE:
    case RETRO_ENVIRONMENT_GET_INPUT_BITMASKS:
        if (data) *(bool *)data = true;
        return true;
    default:
        return false;  // includes GET_VARIABLE: no core options are set
    }
}

// Converts the core's frame to RGBA; NULL data repeats the last frame.
static void video_cb(const void *data, unsigned w, unsigned h, size_t pitch) {
    if (!data) return;
    if (w * h > frame_cap) {
        unsigned char *n = realloc(frame, (size_t)w * h * 4);
        if (!n) return;
        frame = n;
        frame_cap = w * h;
    }
    frame_w = w;
    frame_h = h;
    unsigned char *out = frame;
    for (unsigned y = 0; y < h; y++) {
        const unsigned char *row = (const unsigned char *)data + y * pitch;
        for (unsigned x = 0; x < w; x++, out += 4) {
            unsigned r, g, b;
            if (pixel_format == RETRO_PIXEL_FORMAT_XRGB8888) {
                uint32_t p = ((const uint32_t *)row)[x];
                r = p >> 16 & 255; g = p >> 8 & 255; b = p & 255;
            } else if (pixel_format == RETRO_PIXEL_FORMAT_RGB565) {
                uint16_t p = ((const uint16_t *)row)[x];
                r = (p >> 11 & 31) * 255 / 31; g = (p >> 5 & 63) * 255 / 63; b = (p & 31) * 255 / 31;
            } else {
                uint16_t p = ((const uint16_t *)row)[x];
                r = (p >> 10 & 31) * 255 / 31; g = (p >> 5 & 31) * 255 / 31; b = (p & 31) * 255 / 31;
            }
            out[0] = r; out[1] = g; out[2] = b; out[3] = 255;
        }
    }
}

static void input_poll_cb(void) {}

static int16_t input_state_cb(unsigned port, unsigned device, unsigned index, unsigned id) {
    if (port >= 4 || device != RETRO_DEVICE_JOYPAD) return 0;
    if (id == RETRO_DEVICE_ID_JOYPAD_MASK) return pad_bits[port];
    return id < 16 && (pad_bits[port] >> id & 1);
}

// No sound output: samples are dropped.
static void audio_cb(int16_t left, int16_t right) {}
static size_t audio_batch_cb(const int16_t *data, size_t frames) { return frames; }

static void *read_file(const char *path, size_t *size) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    void *buf = NULL;
    long n = 0;
    if (fseek(f, 0, SEEK_END) == 0 && (n = ftell(f)) > 0 && fseek(f, 0, SEEK_SET) == 0
            && (buf = malloc(n)) && fread(buf, 1, n, f) != (size_t)n) {
        free(buf);
        buf = NULL;
    }
    fclose(f);
    *size = buf ? (size_t)n : 0;
    return buf;
}

static void unload_locked(void) {
    if (!game_loaded) return;
    core.unload_game();
    free(game_data);
    game_data = NULL;
    game_loaded = false;
    rom_dir[0] = 0;
    frame_w = frame_h = 0;
}

static void shutdown_locked(void) {
    if (!core.handle) return;
    unload_locked();
    core.deinit();
    dlclose(core.handle);
    memset(&core, 0, sizeof core);
    paused = false;
}

static bool load_symbols(void) {
#define SYM(n) if (!(*(void **)&core.n = dlsym(core.handle, "retro_" #n))) return false;
    SYM(init) SYM(deinit) SYM(set_environment) SYM(set_video_refresh) SYM(set_input_poll)
    SYM(set_input_state) SYM(set_audio_sample) SYM(set_audio_sample_batch) SYM(get_system_info)
    SYM(get_system_av_info) SYM(load_game) SYM(unload_game) SYM(run) SYM(serialize_size)
    SYM(serialize) SYM(unserialize)
#undef SYM
    return true;
}

JNI(jboolean, loadCore)(JNIEnv *env, jobject thiz, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&lock);
    shutdown_locked();
    core.handle = dlopen(p, RTLD_NOW | RTLD_LOCAL);
    bool ok = core.handle && load_symbols();
    if (ok) {
        pixel_format = RETRO_PIXEL_FORMAT_0RGB1555;  // libretro's default until the core sets one
        core.set_environment(environment_cb);
        core.set_video_refresh(video_cb);
        core.set_input_poll(input_poll_cb);
        core.set_input_state(input_state_cb);
        core.set_audio_sample(audio_cb);
        core.set_audio_sample_batch(audio_batch_cb);
        core.init();
    } else {
        if (core.handle) dlclose(core.handle);
        else fprintf(stderr, "dlopen: %s\n", dlerror());
        memset(&core, 0, sizeof core);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return ok;
}

JNI(jboolean, loadGame)(JNIEnv *env, jobject thiz, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&lock);
    unload_locked();
    if (core.handle) {
        struct retro_system_info si = {0};
        struct retro_game_info gi = { p, NULL, 0, NULL };
        core.get_system_info(&si);
        // The ROM's folder serves as system and save directory.
        snprintf(rom_dir, sizeof rom_dir, "%s", p);
        char *slash = strrchr(rom_dir, '/');
        if (slash) *slash = 0; else rom_dir[0] = 0;
        if (!si.need_fullpath) gi.data = game_data = read_file(p, &gi.size);
        if ((si.need_fullpath || game_data) && core.load_game(&gi)) {
            struct retro_system_av_info av = {0};
            core.get_system_av_info(&av);
            frame_w = av.geometry.base_width;
            frame_h = av.geometry.base_height;
            game_loaded = true;
        } else {
            free(game_data);
            game_data = NULL;
            rom_dir[0] = 0;
        }
    }
    bool ok = game_loaded;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return ok;
}

JNI(void, setInputState)(JNIEnv *env, jobject thiz, jint player, jint mask) {
    if (player < 0 || player >= 4) return;
    unsigned bits = 0;
    for (int i = 0; i < 12; i++)
        if (mask & 1 << i) bits |= 1u << button_ids[i];
    pthread_mutex_lock(&lock);
    pad_bits[player] = bits;
    pthread_mutex_unlock(&lock);
}

JNI(void, configureGraphics)(JNIEnv *env, jobject thiz, jint filter, jint aspect,
        jboolean integer_scale, jfloat brightness, jfloat contrast, jfloat saturation,
        jint surface_width, jint surface_height) {
    pthread_mutex_lock(&lock);
    gfx.filter = filter;
    gfx.aspect = aspect;
    gfx.integer = integer_scale;
    gfx.brightness = brightness;
    gfx.contrast = contrast;
    gfx.saturation = saturation;
    gfx.sw = surface_width > 0 ? surface_width : 1;
    gfx.sh = surface_height > 0 ? surface_height : 1;
    pthread_mutex_unlock(&lock);
}

static const char *vertex_src =
    "attribute vec2 pos;\n"
    "varying vec2 v;\n"
    "void main() { v = vec2(pos.x + 1.0, 1.0 - pos.y) * 0.5; gl_Position = vec4(pos, 0.0, 1.0); }\n";

// mode is the filter index; src the frame size in texels, outSize the quad size in pixels, bcs
// brightness, contrast and saturation.
static const char *fragment_src =
    "#ifdef GL_FRAGMENT_PRECISION_HIGH\nprecision highp float;\n#else\nprecision mediump float;\n#endif\n"
    "varying vec2 v;\n"
    "uniform sampler2D tex;\n"
    "uniform int mode;\n"
    "uniform vec2 src, outSize;\n"
    "uniform vec3 bcs;\n"
    "vec3 at(vec2 p) { return texture2D(tex, p / src).rgb; }\n"
    "void main() {\n"
    "  vec2 p = v * src, c = floor(p) + 0.5, fr = fract(p);\n"
    "  vec3 col = at(c);\n"                                    // nearest texel
    "  if (mode == 1 || mode == 5) col = texture2D(tex, v).rgb;\n"  // bilinear
    "  else if (mode == 2 || mode == 3) {\n"
    "    vec3 b = at(c - vec2(0.0, 1.0)), d = at(c - vec2(1.0, 0.0));\n"
    "    vec3 f = at(c + vec2(1.0, 0.0)), h = at(c + vec2(0.0, 1.0));\n"
    "    if (mode == 3) col = clamp(col * 2.0 - (b + d + f + h) * 0.25, 0.0, 1.0);\n"
    "    else if (b != h && d != f) {\n"                       // Scale2x
    "      vec3 x = fr.x < 0.5 ? d : f, y = fr.y < 0.5 ? b : h;\n"
    "      if (x == y) col = x;\n"
    "    }\n"
    "  } else if (mode == 8) {\n"                              // sharp bilinear
    "    vec2 s = max(floor(outSize / src), 1.0), r = 0.5 - 0.5 / s, e = fr - 0.5;\n"
    "    col = texture2D(tex, (floor(p) + (e - clamp(e, -r, r)) * s + 0.5) / src).rgb;\n"
    "  }\n"
    "  if (mode == 4 || mode == 5) col *= 0.6 + 0.4 * sin(fr.y * 3.14159);\n"  // scanlines
    "  if (mode == 5) col *= 1.2 * (0.75 + 0.25 * vec3(equal(vec3(mod(floor(v.x * outSize.x), 3.0)), vec3(0.0, 1.0, 2.0))));\n"
    "  if (mode == 6 && min(fr.x, fr.y) < 0.15) col *= 0.7;\n"  // LCD grid
    "  vec3 lum = vec3(0.299, 0.587, 0.114);\n"
    "  if (mode == 7) col = vec3(dot(col, lum));\n"
    "  col = (col * bcs.x - 0.5) * bcs.y + 0.5;\n"
    "  col = mix(vec3(dot(col, lum)), col, bcs.z);\n"
    "  gl_FragColor = vec4(clamp(col, 0.0, 1.0), 1.0);\n"
    "}\n";

static GLuint compile(GLenum type, const char *text) {
    GLuint s = glCreateShader(type);
    GLint ok = 0;
    glShaderSource(s, 1, &text, NULL);
    glCompileShader(s);
    glGetShaderiv(s, GL_COMPILE_STATUS, &ok);
    return ok ? s : 0;
}

// Without a GL context every call is a no-op returning 0, so this simply fails.
static bool create_gl(void) {
    GLuint vs = compile(GL_VERTEX_SHADER, vertex_src), fs = compile(GL_FRAGMENT_SHADER, fragment_src);
    GLint ok = 0;
    if (!vs || !fs || !(program = glCreateProgram())) return false;
    glAttachShader(program, vs);
    glAttachShader(program, fs);
    glBindAttribLocation(program, 0, "pos");
    glLinkProgram(program);
    glGetProgramiv(program, GL_LINK_STATUS, &ok);
    glDeleteShader(vs);
    glDeleteShader(fs);
    if (!ok) return false;
    u_mode = glGetUniformLocation(program, "mode");
    u_src = glGetUniformLocation(program, "src");
    u_out = glGetUniformLocation(program, "outSize");
    u_bcs = glGetUniformLocation(program, "bcs");
    glGenTextures(1, &texture);
    glBindTexture(GL_TEXTURE_2D, texture);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
    return texture != 0;
}

static void draw_locked(void) {
    static const GLfloat quad[] = { -1, -1, 1, -1, -1, 1, 1, 1 };
    if (!frame_w || !frame_h || gl_state < 0) return;
    if (gl_state == 0) gl_state = create_gl() ? 1 : -1;
    if (gl_state < 0) return;

    // Quad size: fill the surface, or the largest 4:3 or frame-shaped box; integer scale rounds
    // down to whole multiples of the frame size (at least 1x).
    int w = frame_w, h = frame_h, qw = gfx.sw, qh = gfx.sh;
    if (gfx.aspect == 1 || gfx.aspect == 2) {
        int an = gfx.aspect == 1 ? 4 : w, ad = gfx.aspect == 1 ? 3 : h;
        if (qh * an > gfx.sw * ad) qh = gfx.sw * ad / an;
        if (gfx.integer) qh = h * (qh / h > 1 ? qh / h : 1);
        qw = qh * an / ad;
    } else if (gfx.integer) {
        qw = w * (gfx.sw / w > 1 ? gfx.sw / w : 1);
        qh = h * (gfx.sh / h > 1 ? gfx.sh / h : 1);
    }
    glViewport((gfx.sw - qw) / 2, (gfx.sh - qh) / 2, qw, qh);

    GLint smooth = gfx.filter == 1 || gfx.filter == 5 || gfx.filter == 8;
    glUseProgram(program);
    glActiveTexture(GL_TEXTURE0);
    glBindTexture(GL_TEXTURE_2D, texture);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, smooth ? GL_LINEAR : GL_NEAREST);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, smooth ? GL_LINEAR : GL_NEAREST);
    glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, w, h, 0, GL_RGBA, GL_UNSIGNED_BYTE, frame);
    glUniform1i(u_mode, gfx.filter);
    glUniform2f(u_src, w, h);
    glUniform2f(u_out, qw, qh);
    glUniform3f(u_bcs, gfx.brightness, gfx.contrast, gfx.saturation);
    glBindBuffer(GL_ARRAY_BUFFER, 0);
    glVertexAttribPointer(0, 2, GL_FLOAT, GL_FALSE, 0, quad);
    glEnableVertexAttribArray(0);
    glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
}

JNI(void, runFrame)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    if (game_loaded && !paused) core.run();
    draw_locked();
    pthread_mutex_unlock(&lock);
}

// The old context is gone with its objects, so they are only forgotten here.
JNI(void, resetGraphics)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    program = texture = 0;
    gl_state = 0;
    pthread_mutex_unlock(&lock);
}

JNI(jint, getFrameWidth)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    jint w = frame_w;
    pthread_mutex_unlock(&lock);
    return w;
}

JNI(jint, getFrameHeight)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    jint h = frame_h;
    pthread_mutex_unlock(&lock);
    return h;
}

JNI(jboolean, saveState)(JNIEnv *env, jobject thiz, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    bool ok = false;
    pthread_mutex_lock(&lock);
    size_t size = game_loaded ? core.serialize_size() : 0;
    void *buf = size ? malloc(size) : NULL;
    if (buf && core.serialize(buf, size)) {
        FILE *f = fopen(p, "wb");
        if (f) {
            ok = fwrite(buf, 1, size, f) == size;
            ok = fclose(f) == 0 && ok;
        }
    }
    free(buf);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return ok;
}

JNI(jboolean, loadState)(JNIEnv *env, jobject thiz, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    bool ok = false;
    pthread_mutex_lock(&lock);
    if (game_loaded) {
        size_t size;
        void *buf = read_file(p, &size);
        ok = buf && core.unserialize(buf, size);
        free(buf);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return ok;
}

JNI(void, pause)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    paused = true;
    pthread_mutex_unlock(&lock);
}

JNI(void, resume)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    paused = false;
    pthread_mutex_unlock(&lock);
}

JNI(void, unloadGame)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    unload_locked();
    pthread_mutex_unlock(&lock);
}

JNI(void, shutdown)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    shutdown_locked();
    pthread_mutex_unlock(&lock);
}
