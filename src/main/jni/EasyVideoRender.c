/* libEasyVideoRender: the natives of MediaSource and MediaTarget, over FFmpeg. A Java int can't
 * hold a pointer, so each object sits in a table and Java holds its index (0: none). */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libswscale/swscale.h>
#include <libswresample/swresample.h>

#define FN(cls, ret, name, ...) JNIEXPORT ret JNICALL Java_org_jalrinix_video_render_##cls##_##name(JNIEnv *env, jobject thiz, __VA_ARGS__)
#define GET(cls, name, value) FN(cls, jint, name, jint h) { Obj *o = get(h); return o ? (value) : 0; }
#define RATE 44100
#define MAX 4096

typedef struct {
	char *name;
	AVFormatContext *fmt;
	AVCodecContext *cc[2]; /* [0] video, [1] audio: decoders in a source, encoders in a target */
	int st[2], eof, seekTime, w, h, rate, channels, bitrate, duration, time[2];
	int64_t pts[2], audioTime;
	AVFrame *frame;
	AVPacket *pkt;
	struct SwsContext *sws;
	SwrContext *swr;
	uint8_t *pcm; /* a source's decoded audio as 16-bit stereo, handed out from pcmOff to pcmLen */
	int pcmOff, pcmLen;
} Obj;

static Obj *table[MAX];
static AVChannelLayout stereo = AV_CHANNEL_LAYOUT_STEREO;

static Obj *get(jint h) {
	return h > 0 && h < MAX ? table[h] : NULL;
}

static jint init(JNIEnv *env, jstring fileName) {
	Obj *o = calloc(1, sizeof *o);
	int h = 1;
	while (h < MAX && !__sync_bool_compare_and_swap(&table[h], NULL, o))
		h++;
	if (h == MAX) {
		free(o);
		return 0;
	}
	const char *s = (*env)->GetStringUTFChars(env, fileName, NULL);
	o->name = strdup(s);
	(*env)->ReleaseStringUTFChars(env, fileName, s);
	o->frame = av_frame_alloc();
	o->pkt = av_packet_alloc();
	return h;
}

static void release(Obj *o) {
	for (int i = 0; i < 2; i++)
		avcodec_free_context(&o->cc[i]);
	sws_freeContext(o->sws);
	o->sws = NULL;
	swr_free(&o->swr);
	if (o->fmt && o->fmt->iformat)
		avformat_close_input(&o->fmt);
	else if (o->fmt) {
		avio_closep(&o->fmt->pb);
		avformat_free_context(o->fmt);
		o->fmt = NULL;
	}
}

static void finalize(jint h) {
	Obj *o = get(h);
	if (!o)
		return;
	table[h] = NULL;
	release(o);
	av_frame_free(&o->frame);
	av_packet_free(&o->pkt);
	free(o->pcm);
	free(o->name);
	free(o);
}

static int toMs(int64_t t, AVRational base) {
	return (int) av_rescale_q(t, base, (AVRational) {1, 1000});
}

FN(MediaSource, jint, initMediaSource, jstring fileName) { return init(env, fileName); }
FN(MediaSource, void, finalizeMediaSource, jint h) { finalize(h); }
FN(MediaSource, void, closeMediaSource, jint h) { Obj *o = get(h); if (o) release(o); }

FN(MediaSource, jint, openMediaSource, jint h) {
	Obj *o = get(h);
	int r;
	if (!o)
		return -1;
	if ((r = avformat_open_input(&o->fmt, o->name, NULL, NULL)) < 0 || (r = avformat_find_stream_info(o->fmt, NULL)) < 0) {
		release(o);
		return r;
	}
	for (int i = 0; i < 2; i++) {
		const AVCodec *c;
		o->st[i] = av_find_best_stream(o->fmt, i ? AVMEDIA_TYPE_AUDIO : AVMEDIA_TYPE_VIDEO, -1, -1, &c, 0);
		if (o->st[i] < 0)
			continue;
		o->cc[i] = avcodec_alloc_context3(c);
		avcodec_parameters_to_context(o->cc[i], o->fmt->streams[o->st[i]]->codecpar);
		if ((r = avcodec_open2(o->cc[i], c, NULL)) < 0) {
			release(o);
			return r;
		}
	}
	AVCodecParameters *v = o->cc[0] ? o->fmt->streams[o->st[0]]->codecpar : NULL;
	AVCodecParameters *a = o->cc[1] ? o->fmt->streams[o->st[1]]->codecpar : NULL;
	o->w = v ? v->width : 0;
	o->h = v ? v->height : 0;
	o->rate = a ? a->sample_rate : 0;
	o->channels = a ? a->ch_layout.nb_channels : 0;
	o->bitrate = a ? a->bit_rate : 0;
	o->duration = o->fmt->duration > 0 ? toMs(o->fmt->duration, AV_TIME_BASE_Q) : 0;
	o->eof = o->seekTime = o->pcmOff = o->pcmLen = 0;
	return 0;
}

GET(MediaSource, widthOfMediaSource, o->w)
GET(MediaSource, heightOfMediaSource, o->h)
GET(MediaSource, audioSampleRateOfMediaSource, o->rate)
GET(MediaSource, audioChannelsOfMediaSource, o->channels)
GET(MediaSource, audioBitrateOfMediaSource, o->bitrate)
GET(MediaSource, durationOfMediaSource, o->duration)
GET(MediaSource, timeOfAudioMediaSource, o->time[1])
GET(MediaSource, timeOfVideoMediaSource, o->time[0])

FN(MediaSource, void, seekMediaSource, jint h, jint ms) {
	Obj *o = get(h);
	if (!o || !o->fmt)
		return;
	/* to the key frame at or before ms; getFrame drops what comes before ms */
	av_seek_frame(o->fmt, -1, (int64_t) ms * 1000, AVSEEK_FLAG_BACKWARD);
	for (int i = 0; i < 2; i++)
		if (o->cc[i])
			avcodec_flush_buffers(o->cc[i]);
	swr_free(&o->swr);
	o->eof = o->pcmOff = o->pcmLen = 0;
	o->seekTime = ms;
}

FN(MediaSource, void, resetMediaSource, jint h) {
	Java_org_jalrinix_video_render_MediaSource_seekMediaSource(env, thiz, h, 0);
}

/* Decodes until a frame at or after the last seek is ready: video into the bitmap, audio as 16-bit
 * stereo at 44100 Hz into audio, at most what it holds; the rest comes out on the next calls. */
FN(MediaSource, jint, getFrameFromeMediaSource, jint h, jobject bitmap, jbyteArray audio, jobject nb) {
	Obj *o = get(h);
	AVFrame *f = o ? o->frame : NULL;
	if (!o || !o->fmt)
		return 1;
	for (;;) {
		if (o->pcmOff < o->pcmLen && audio) {
			int n = FFMIN(o->pcmLen - o->pcmOff, (*env)->GetArrayLength(env, audio) / 4);
			(*env)->SetByteArrayRegion(env, audio, 0, n * 4, (jbyte *) o->pcm + o->pcmOff * 4);
			(*env)->SetIntField(env, nb, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, nb), "value", "I"), n);
			o->time[1] = o->audioTime + o->pcmOff * 1000LL / RATE;
			o->pcmOff += n;
			return 0;
		}
		int i = 0;
		while (i < 2 && !(o->cc[i] && avcodec_receive_frame(o->cc[i], f) == 0))
			i++;
		if (i == 2) {
			if (o->eof)
				return 1;
			if (av_read_frame(o->fmt, o->pkt) < 0)
				o->eof = 1;
			for (i = 0; i < 2; i++)
				if (o->cc[i] && (o->eof || o->pkt->stream_index == o->st[i]))
					avcodec_send_packet(o->cc[i], o->eof ? NULL : o->pkt);
			av_packet_unref(o->pkt);
			continue;
		}
		int t = toMs(f->best_effort_timestamp, o->fmt->streams[o->st[i]]->time_base);
		if (t < o->seekTime || (i == 0 && !bitmap))
			continue;
		if (i == 0) {
			jintArray pixels = (*env)->NewIntArray(env, o->w * o->h);
			jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
			uint8_t *dst[1] = {(uint8_t *) p};
			int lines[1] = {o->w * 4};
			o->sws = sws_getCachedContext(o->sws, f->width, f->height, f->format, o->w, o->h, AV_PIX_FMT_RGB32, SWS_BILINEAR, NULL, NULL, NULL);
			sws_scale(o->sws, (const uint8_t *const *) f->data, f->linesize, 0, f->height, dst, lines);
			(*env)->ReleaseIntArrayElements(env, pixels, p, 0);
			jmethodID set = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), "setPixels", "([IIIIIII)V");
			(*env)->CallVoidMethod(env, bitmap, set, pixels, 0, o->w, 0, 0, o->w, o->h);
			(*env)->DeleteLocalRef(env, pixels);
			o->time[0] = t;
			return 0;
		}
		if (!o->swr) {
			AVChannelLayout in = f->ch_layout;
			if (in.order == AV_CHANNEL_ORDER_UNSPEC)
				av_channel_layout_default(&in, in.nb_channels);
			swr_alloc_set_opts2(&o->swr, &stereo, AV_SAMPLE_FMT_S16, RATE, &in, f->format, f->sample_rate, 0, NULL);
			swr_init(o->swr);
		}
		int n = swr_get_out_samples(o->swr, f->nb_samples);
		o->pcm = realloc(o->pcm, n * 4);
		o->pcmLen = FFMAX(swr_convert(o->swr, &o->pcm, n, (const uint8_t **) f->extended_data, f->nb_samples), 0);
		o->pcmOff = 0;
		o->audioTime = t;
	}
}

FN(MediaTarget, jint, initMediaTarget, jstring fileName) { return init(env, fileName); }
FN(MediaTarget, void, finalizeMediaTarget, jint h) { finalize(h); }
FN(MediaTarget, void, setWidthOfMediaTarget, jint h, jint w) { Obj *o = get(h); if (o) o->w = w; }
FN(MediaTarget, void, setHeightOfMediaTarget, jint h, jint height) { Obj *o = get(h); if (o) o->h = height; }
GET(MediaTarget, widthOfMediaTarget, o->w)
GET(MediaTarget, heightOfMediaTarget, o->h)

/* Picks the container by the file name and adds its default video encoder (when a size is set) and
 * audio encoder, then writes the header. */
FN(MediaTarget, jint, openMediaTarget, jint h) {
	Obj *o = get(h);
	int r;
	if (!o)
		return -1;
	if ((r = avformat_alloc_output_context2(&o->fmt, NULL, NULL, o->name)) < 0)
		return r;
	const AVOutputFormat *of = o->fmt->oformat;
	for (int i = 0; i < 2; i++) {
		const AVCodec *c = avcodec_find_encoder(i ? of->audio_codec : of->video_codec);
		if (!c || (i == 0 && !(o->w && o->h)))
			continue;
		AVCodecContext *cc = o->cc[i] = avcodec_alloc_context3(c);
		if (i == 0) {
			cc->width = o->w;
			cc->height = o->h;
			cc->pix_fmt = AV_PIX_FMT_YUV420P;
			cc->time_base = (AVRational) {1, 25};
		} else {
			cc->sample_rate = RATE;
			cc->ch_layout = stereo;
			cc->sample_fmt = c->sample_fmts ? c->sample_fmts[0] : AV_SAMPLE_FMT_S16;
			cc->time_base = (AVRational) {1, RATE};
		}
		if (of->flags & AVFMT_GLOBALHEADER)
			cc->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
		AVStream *s = avformat_new_stream(o->fmt, NULL);
		if ((r = avcodec_open2(cc, c, NULL)) < 0 || (r = avcodec_parameters_from_context(s->codecpar, cc)) < 0)
			break;
		s->time_base = cc->time_base;
		o->st[i] = s->index;
		o->pts[i] = 0;
	}
	if (r >= 0 && !(of->flags & AVFMT_NOFILE))
		r = avio_open(&o->fmt->pb, o->name, AVIO_FLAG_WRITE);
	if (r >= 0)
		r = avformat_write_header(o->fmt, NULL);
	if (r < 0)
		release(o);
	return r < 0 ? r : 0;
}

/* Encodes one frame of stream i (NULL drains it) and writes what the encoder gives back. */
static void encode(Obj *o, int i, AVFrame *f) {
	AVStream *s = o->fmt->streams[o->st[i]];
	if (f)
		f->pts = o->pts[i];
	avcodec_send_frame(o->cc[i], f);
	while (avcodec_receive_packet(o->cc[i], o->pkt) == 0) {
		if (i == 0)
			o->pkt->duration = 1; /* a video frame lasts one tick; without it mp4 drops the last one */
		av_packet_rescale_ts(o->pkt, o->cc[i]->time_base, s->time_base);
		o->pkt->stream_index = s->index;
		av_interleaved_write_frame(o->fmt, o->pkt);
	}
	av_frame_unref(o->frame);
}

FN(MediaTarget, void, pushFrameToMediaTarget, jint h, jobject bitmap) {
	Obj *o = get(h);
	if (!o || !o->cc[0] || !bitmap)
		return;
	AVCodecContext *cc = o->cc[0];
	AVFrame *f = o->frame;
	jclass bc = (*env)->GetObjectClass(env, bitmap);
	int w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
	int height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
	jintArray pixels = (*env)->NewIntArray(env, w * height);
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getPixels", "([IIIIIII)V"), pixels, 0, w, 0, 0, w, height);
	jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
	const uint8_t *src[1] = {(uint8_t *) p};
	int lines[1] = {w * 4};
	f->format = cc->pix_fmt;
	f->width = cc->width;
	f->height = cc->height;
	av_frame_get_buffer(f, 0);
	o->sws = sws_getCachedContext(o->sws, w, height, AV_PIX_FMT_RGB32, cc->width, cc->height, cc->pix_fmt, SWS_BILINEAR, NULL, NULL, NULL);
	sws_scale(o->sws, src, lines, 0, height, f->data, f->linesize);
	(*env)->ReleaseIntArrayElements(env, pixels, p, JNI_ABORT);
	(*env)->DeleteLocalRef(env, pixels);
	encode(o, 0, f);
	o->pts[0]++;
}

FN(MediaTarget, void, pushAudioToMediaTarget, jint h, jbyteArray audio, jint nb) {
	Obj *o = get(h);
	if (!o || !o->cc[1] || !audio || nb <= 0)
		return;
	AVCodecContext *cc = o->cc[1];
	AVFrame *f = o->frame;
	nb = FFMIN(nb, (*env)->GetArrayLength(env, audio) / 4);
	if (!o->swr) {
		swr_alloc_set_opts2(&o->swr, &cc->ch_layout, cc->sample_fmt, RATE, &stereo, AV_SAMPLE_FMT_S16, RATE, 0, NULL);
		swr_init(o->swr);
	}
	f->format = cc->sample_fmt;
	f->sample_rate = RATE;
	f->nb_samples = nb;
	f->ch_layout = stereo;
	av_frame_get_buffer(f, 0);
	jbyte *in = (*env)->GetByteArrayElements(env, audio, NULL);
	swr_convert(o->swr, f->data, nb, (const uint8_t **) &in, nb);
	(*env)->ReleaseByteArrayElements(env, audio, in, JNI_ABORT);
	encode(o, 1, f);
	o->pts[1] += nb;
}

/* Drains the encoders, writes the trailer and closes the file. */
FN(MediaTarget, void, closeMediaTarget, jint h) {
	Obj *o = get(h);
	if (!o || !o->fmt)
		return;
	for (int i = 0; i < 2; i++)
		if (o->cc[i])
			encode(o, i, NULL);
	av_write_trailer(o->fmt);
	release(o);
}
