/* Audio Joiner's audio engine, the JNI library "native" behind com.dranolio.audiojoiner.JNI:
 * decodes the sources in the join order, converts them to one format and encodes one .m4a (AAC) or .mp3 file. */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswresample/swresample.h>
#include <libavutil/audio_fifo.h>
#include <libavutil/channel_layout.h>

#define OUT_RATE 44100

typedef struct { char *path; int loaded; int64_t duration; } Source;

typedef struct {
    JNIEnv *env; jobject thiz; jmethodID progress;
    AVFormatContext *oc; AVCodecContext *enc; AVStream *st;
    AVAudioFifo *fifo; AVFrame *frame; AVPacket *pkt;
    int64_t pts, done, total, skip; int last;
} Render;

static Source *sources = NULL;
static int sourceCount = 0, *reel = NULL, reelCount = 0, reelPos = 0;
static volatile int stopIt = 0;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* opens a file and finds its audio stream: the stream's index, or < 0 */
static int openAudio(const char *path, AVFormatContext **ic, const AVCodec **codec) {
    if (avformat_open_input(ic, path, NULL, NULL) < 0 || avformat_find_stream_info(*ic, NULL) < 0) return -1;
    return av_find_best_stream(*ic, AVMEDIA_TYPE_AUDIO, -1, -1, codec, 0);
}

static int probe(const char *path, int64_t *duration) {
    AVFormatContext *ic = NULL;
    int ok = openAudio(path, &ic, NULL) >= 0;
    if (ok) *duration = ic->duration > 0 ? ic->duration : 0;
    avformat_close_input(&ic);
    return ok;
}

static int find(JNIEnv *env, jstring jpath) {
    int i = -1;
    if (!jpath) return -1;
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    for (i = sourceCount - 1; i >= 0; i--)
        if (sources[i].path && !strcmp(sources[i].path, path)) break;
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return i;
}

JNIEXPORT void JNICALL Java_com_dranolio_audiojoiner_JNI_initialize(JNIEnv *env, jclass cls) {
    av_log_set_level(AV_LOG_ERROR);
}

JNIEXPORT jint JNICALL Java_com_dranolio_audiojoiner_JNI_setAudioSources(JNIEnv *env, jclass cls, jobjectArray paths) {
    int n = paths ? (*env)->GetArrayLength(env, paths) : 0, count = 0;
    Source *table = calloc(n + 1, sizeof(Source));
    for (int i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, paths, i);
        if (!s) continue;
        const char *p = (*env)->GetStringUTFChars(env, s, NULL);
        table[i].path = strdup(p);
        count += table[i].loaded = probe(p, &table[i].duration);
        (*env)->ReleaseStringUTFChars(env, s, p);
        (*env)->DeleteLocalRef(env, s);
    }
    pthread_mutex_lock(&lock);
    for (int i = 0; i < sourceCount; i++) free(sources[i].path);
    free(sources);
    sources = table;
    sourceCount = n;
    pthread_mutex_unlock(&lock);
    return count;
}

JNIEXPORT jboolean JNICALL Java_com_dranolio_audiojoiner_JNI_isSourceLoaded(JNIEnv *env, jclass cls, jstring path) {
    pthread_mutex_lock(&lock);
    int i = find(env, path), loaded = i >= 0 && sources[i].loaded;
    pthread_mutex_unlock(&lock);
    return loaded ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_dranolio_audiojoiner_JNI_releaseAudioSource(JNIEnv *env, jclass cls, jstring path) {
    pthread_mutex_lock(&lock);
    int i = find(env, path);
    if (i >= 0) {
        free(sources[i].path);
        sources[i].path = NULL;
        sources[i].loaded = 0;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_dranolio_audiojoiner_JNI_stopItJni(JNIEnv *env, jclass cls, jboolean stop, jint source) {
    stopIt = stop;
}

JNIEXPORT jboolean JNICALL Java_com_dranolio_audiojoiner_JNI_seekAudioSample(JNIEnv *env, jclass cls, jint pos, jint reelLimit, jintArray indices) {
    int n = indices ? (*env)->GetArrayLength(env, indices) : 0;
    if (reelLimit < n) n = reelLimit < 0 ? 0 : reelLimit;
    pthread_mutex_lock(&lock);
    free(reel);
    reel = calloc(n + 1, sizeof(int));
    if (n) (*env)->GetIntArrayRegion(env, indices, 0, n, reel);
    reelCount = n;
    reelPos = pos < 0 ? 0 : pos;
    pthread_mutex_unlock(&lock);
    return n > 0 ? JNI_TRUE : JNI_FALSE;
}

static int report(Render *r) {
    int p = r->total > 0 ? (int) FFMIN(1000, r->done * 1000 / r->total) : 0;
    if (p == r->last) return 0;
    r->last = p;
    (*r->env)->CallVoidMethod(r->env, r->thiz, r->progress, p);
    return (*r->env)->ExceptionCheck(r->env) ? -1 : 0;
}

static int encode(Render *r, AVFrame *f) {
    int e = avcodec_send_frame(r->enc, f);
    while (e >= 0) {
        e = avcodec_receive_packet(r->enc, r->pkt);
        if (e == AVERROR(EAGAIN) || e == AVERROR_EOF) return 0;
        if (e < 0) break;
        av_packet_rescale_ts(r->pkt, r->enc->time_base, r->st->time_base);
        r->pkt->stream_index = r->st->index;
        e = av_interleaved_write_frame(r->oc, r->pkt);
    }
    return e;
}

static int drain(Render *r, int final) {
    int fs = r->enc->frame_size > 0 ? r->enc->frame_size : 1024, n;
    while ((n = FFMIN(fs, av_audio_fifo_size(r->fifo))) == fs || (final && n > 0)) {
        r->frame->nb_samples = fs;
        if (av_frame_make_writable(r->frame) < 0) return -1;
        av_audio_fifo_read(r->fifo, (void **) r->frame->extended_data, n);
        r->frame->nb_samples = n;
        r->frame->pts = r->pts;
        r->pts += n;
        if (encode(r, r->frame) < 0) return -1;
    }
    return final ? encode(r, NULL) : 0;
}

static int convert(Render *r, SwrContext **swr, AVFrame *in) {
    uint8_t **out = NULL;
    if (!*swr) {
        AVChannelLayout cl = {0};
        if (in->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC) av_channel_layout_default(&cl, in->ch_layout.nb_channels);
        else av_channel_layout_copy(&cl, &in->ch_layout);
        int e = swr_alloc_set_opts2(swr, &r->enc->ch_layout, r->enc->sample_fmt, r->enc->sample_rate,
                &cl, in->format, in->sample_rate, 0, NULL);
        av_channel_layout_uninit(&cl);
        if (e < 0 || swr_init(*swr) < 0) return -1;
    }
    int n = swr_get_out_samples(*swr, in ? in->nb_samples : 0);
    if (n <= 0) return 0;
    if (av_samples_alloc_array_and_samples(&out, NULL, r->enc->ch_layout.nb_channels, n, r->enc->sample_fmt, 0) < 0) return -1;
    n = swr_convert(*swr, out, n, in ? (const uint8_t **) in->extended_data : NULL, in ? in->nb_samples : 0);
    if (n > 0) {
        av_audio_fifo_write(r->fifo, (void **) out, n);
        int d = (int) FFMIN(r->skip, av_audio_fifo_size(r->fifo));
        av_audio_fifo_drain(r->fifo, d);
        r->skip -= d;
        r->done += n;
    }
    av_freep(&out[0]);
    av_freep(&out);
    return n < 0 || drain(r, 0) < 0 || report(r) < 0 ? -1 : 0;
}

static int decodeSource(Render *r, const char *path) {
    AVFormatContext *ic = NULL; AVCodecContext *dec = NULL; SwrContext *swr = NULL; const AVCodec *codec = NULL;
    AVPacket *pkt = av_packet_alloc(); AVFrame *in = av_frame_alloc();
    int ret = -100, si = -1, eof = 0;
    if ((si = openAudio(path, &ic, &codec)) < 0 || !(dec = avcodec_alloc_context3(codec)) || avcodec_parameters_to_context(dec, ic->streams[si]->codecpar) < 0
            || avcodec_open2(dec, codec, NULL) < 0) goto end;
    while (!eof) {
        if (stopIt) { ret = -1024; goto end; }
        if (av_read_frame(ic, pkt) < 0) { eof = 1; avcodec_send_packet(dec, NULL); }
        else if (pkt->stream_index != si) { av_packet_unref(pkt); continue; }
        else { avcodec_send_packet(dec, pkt); av_packet_unref(pkt); }
        while (avcodec_receive_frame(dec, in) >= 0)
            if (convert(r, &swr, in) < 0) goto end;
    }
    if (!swr || convert(r, &swr, NULL) == 0) ret = 0;
end:
    swr_free(&swr);
    avcodec_free_context(&dec);
    avformat_close_input(&ic);
    av_frame_free(&in);
    av_packet_free(&pkt);
    return ret;
}

static int openOutput(Render *r, const char *path) {
    const AVCodec *codec;
    if (avformat_alloc_output_context2(&r->oc, NULL, NULL, path) < 0 || !(codec = avcodec_find_encoder(r->oc->oformat->audio_codec))
            || !(r->enc = avcodec_alloc_context3(codec)) || !(r->st = avformat_new_stream(r->oc, NULL))) return -1;
    r->enc->sample_fmt = codec->sample_fmts ? codec->sample_fmts[0] : AV_SAMPLE_FMT_S16;
    r->enc->sample_rate = OUT_RATE;
    av_channel_layout_default(&r->enc->ch_layout, 2);
    r->enc->bit_rate = 128000;
    r->enc->time_base = (AVRational) {1, OUT_RATE};
    if (r->oc->oformat->flags & AVFMT_GLOBALHEADER) r->enc->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    if (avcodec_open2(r->enc, codec, NULL) < 0 || avcodec_parameters_from_context(r->st->codecpar, r->enc) < 0) return -1;
    r->st->time_base = r->enc->time_base;
    if (!(r->oc->oformat->flags & AVFMT_NOFILE) && avio_open(&r->oc->pb, path, AVIO_FLAG_WRITE) < 0) return -1;
    if (avformat_write_header(r->oc, NULL) < 0) return -1;
    r->fifo = av_audio_fifo_alloc(r->enc->sample_fmt, 2, OUT_RATE);
    r->pkt = av_packet_alloc();
    if (!r->fifo || !r->pkt || !(r->frame = av_frame_alloc())) return -1;
    r->frame->nb_samples = r->enc->frame_size > 0 ? r->enc->frame_size : 1024;
    r->frame->format = r->enc->sample_fmt;
    r->frame->sample_rate = OUT_RATE;
    av_channel_layout_copy(&r->frame->ch_layout, &r->enc->ch_layout);
    return av_frame_get_buffer(r->frame, 0);
}

JNIEXPORT jint JNICALL Java_com_dranolio_audiojoiner_JNI_renderAudio(JNIEnv *env, jobject thiz, jstring jout) {
    Render r = {0};
    int ret = -100, n, i;
    const char *out = (*env)->GetStringUTFChars(env, jout, NULL);
    r.env = env;
    r.thiz = thiz;
    r.last = -1;
    r.progress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "updateJniWorkProgress", "(I)V");
    pthread_mutex_lock(&lock);
    char **paths = calloc(reelCount + 1, sizeof(char *));
    for (n = 0; n < reelCount; n++) {
        i = reel[n];
        if (i < 0 || i >= sourceCount || !sources[i].loaded) break;
        paths[n] = strdup(sources[i].path);
        r.total += av_rescale(sources[i].duration, OUT_RATE, AV_TIME_BASE);
    }
    int complete = n > 0 && n == reelCount;
    r.skip = reelPos;
    pthread_mutex_unlock(&lock);
    if (!complete || openOutput(&r, out) < 0 || report(&r) < 0) goto end;
    for (i = 0; i < n; i++)
        if ((ret = decodeSource(&r, paths[i])) != 0) goto end;
    ret = -100;
    if (drain(&r, 1) < 0 || av_write_trailer(r.oc) < 0) goto end;
    r.done = r.total = FFMAX(r.total, 1);
    ret = report(&r) < 0 ? -100 : 0;
end:
    if (r.oc && r.oc->pb && !(r.oc->oformat->flags & AVFMT_NOFILE)) avio_closep(&r.oc->pb);
    avformat_free_context(r.oc);
    avcodec_free_context(&r.enc);
    av_audio_fifo_free(r.fifo);
    av_frame_free(&r.frame);
    av_packet_free(&r.pkt);
    for (i = 0; i < n; i++) free(paths[i]);
    free(paths);
    (*env)->ReleaseStringUTFChars(env, jout, out);
    return ret;
}
