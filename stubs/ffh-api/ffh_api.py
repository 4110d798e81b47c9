#!/usr/bin/env python3
"""A stand-in for the FFH backend, as the app's API callers use it.

One HTTPS server (Python standard library only) that answers what the app asks for from a
data folder: stations, menu, app config, playlist events by id, Android Auto root, subviews,
news and traffic, app link rewrites (by the link's path), audio files (with ICY metadata naming the
playlist event of a stream's `event` parameter, sent at the pace it plays) and images (a placeholder shape where the
data folder has none). GETs carry an ETag and answer If-None-Match with
304. A request with an unknown access_token gets 401. OAuth tokens are issued and refreshed
(POST /oauth/token); sign-in itself is a plain stand-in (GET /signin hands out tokens through
the app's login_success link). POSTs (vote, bookmark, share, volume, audio tracking, push
token, multipart uploads) are kept, as are audio GETs, the preroll's VAST and ad pixels (/vast.xml, /ad/) and the Matomo
tracking GETs (/matomo.php): GET /_received/<path> lists them, and bookmarks show in the login response's
settings.bookmarks.

    python3 stubs/ffh-api/ffh_api.py [--data DIR] [--port 48443]
"""
import argparse
import colorsys
from email import policy
from email.parser import BytesParser
import hashlib
import io
import json
import math
import os
import re
import secrets
import ssl
import struct
import threading
import time
import wave
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
ICY_INTERVAL = 8192

# GET path -> data file; {name} is filled from the query
FILES = {
    "/stations.json": "stations.json",
    "/menu.json": "menu.json",
    "/appconfig.json": "appconfig.json",
    "/playlist.json": "playlist/{id}.json",
    "/auto/root.json": "auto/root.json",
    "/auto/subview.json": "auto/subview/{key}.json",
    "/auto/newstraffic.json": "auto/{type}.json",
    "/vast.xml": "vast.xml",
}


class State:
    def __init__(self, data):
        self.data = data
        self.lock = threading.Lock()
        oauth = self.load("oauth.json")
        self.access = set(oauth["access_tokens"])
        self.refresh = set(oauth["refresh_tokens"])
        # a locked account's refresh succeeds, but its new access token is refused
        self.locked = set(oauth.get("locked_refresh_tokens", []))
        self.refresh |= self.locked
        self.bookmarks = []
        self.received = {}

    def load(self, name):
        with open(os.path.join(self.data, name), "rb") as f:
            return json.loads(f.read())

    def issue(self, locked=False):
        token = {"access_token": secrets.token_hex(16), "refresh_token": secrets.token_hex(16),
                 "expires_in": 3600, "token_type": "Bearer"}
        if not locked:
            self.access.add(token["access_token"])
        self.refresh.add(token["refresh_token"])
        return token


def tone_wav(seconds=3, rate=8000, hz=440):
    buf = io.BytesIO()
    with wave.open(buf, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(rate)
        w.writeframes(b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * hz * i / rate)))
                               for i in range(seconds * rate)))
    return buf.getvalue()


def placeholder_png(name):
    """One solid ellipse filling the image, in a hue taken from the file name, at the aspect that the
    name gives (artist-4711-16x9.jpg) or square"""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    aspect = re.search(r"(\d+)x(\d+)", name)
    w, h = (int(aspect[1]), int(aspect[2])) if aspect else (1, 1)
    w, h = w * 320 // max(w, h), h * 320 // max(w, h)
    colour = bytes(round(255 * c) for c in colorsys.hsv_to_rgb(zlib.crc32(name.encode()) % 360 / 360, 0.7, 0.85)) + b"\xff"
    rows = []
    for y in range(h):
        half = w / 2 * math.sqrt(max(0.0, 1 - ((y + 0.5 - h / 2) / (h / 2)) ** 2))
        left, right = round(w / 2 - half), round(w / 2 + half)
        rows.append(b"\x00" + bytes(4 * left) + colour * (right - left) + bytes(4 * (w - right)))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"".join(rows))) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    state = None

    def log_message(self, fmt, *args):
        pass

    def send(self, code, body=b"", ctype="application/json", headers=(), paced_chunk=None):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command == "HEAD":
            return
        if paced_chunk is None:
            return self.wfile.write(body)
        # a live stream comes at the pace it plays (16000 bytes a second of the tone)
        try:
            for i in range(0, len(body), paced_chunk):
                self.wfile.write(body[i:i + paced_chunk])
                time.sleep(ICY_INTERVAL / 16000)
        except OSError:
            pass

    def send_json(self, obj, code=200):
        self.send(code, json.dumps(obj).encode())

    def send_etagged(self, body, ctype="application/json"):
        etag = '"%s"' % hashlib.md5(body).hexdigest()
        if self.headers.get("If-None-Match") == etag:
            self.send(304, headers=[("ETag", etag)])
        else:
            self.send(200, body, ctype, [("ETag", etag)])

    def token_rejected(self, query, required=False):
        token = query.get("access_token")
        if token is None:
            return required
        return token not in self.state.access

    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        st = self.state
        if url.path.startswith("/_received/"):
            with st.lock:
                return self.send_json(st.received.get(url.path[len("/_received"):], []))
        if url.path == "/signin":
            with st.lock:
                token = st.issue()
            link = query.get("scheme", "hitradioffh") + "://login_success?" + urlencode(token)
            return self.send(302, headers=[("Location", link)])
        if url.path.startswith(("/audio/", "/ad/", "/vast.xml", "/matomo.php")):
            with st.lock:
                st.received.setdefault(url.path, []).append(query)
            if url.path.startswith("/audio/"):
                return self.send_audio(os.path.basename(url.path), query.get("event"))
            if url.path != "/vast.xml":
                return self.send(204)
        if url.path.startswith("/img/"):
            path = os.path.join(st.data, "img", os.path.basename(url.path))
            if not os.path.isfile(path):
                return self.send(200, placeholder_png(os.path.basename(url.path)), "image/png")
            with open(path, "rb") as f:
                return self.send(200, f.read(), "image/png")
        if url.path == "/deeplink.json":
            # the rewrite of an app link, by its path: a page url or a station key
            answer = st.load("deeplink.json").get(urlsplit(query.get("url", "")).path, {})
            return self.send_etagged(json.dumps(answer).encode())
        if url.path == "/login.json":
            if self.token_rejected(query, required=True):
                return self.send_json({"error": "invalid_token"}, 401)
            login = st.load("login.json")
            with st.lock:
                login["settings"]["bookmarks"] = ",".join(st.bookmarks)
            return self.send_etagged(json.dumps(login).encode())
        if url.path not in FILES:
            return self.send_json({"error": "not found"}, 404)
        if self.token_rejected(query):
            return self.send_json({"error": "invalid_token"}, 401)
        name = FILES[url.path].format_map({k: os.path.basename(v) for k, v in query.items()})
        path = os.path.join(st.data, name)
        if "{" in name or not os.path.isfile(path):
            return self.send_json({"error": "not found"}, 404)
        with open(path, "rb") as f:
            self.send_etagged(f.read())

    do_HEAD = do_GET

    def send_audio(self, name, event=None):
        path = os.path.join(self.state.data, "audio", name)
        if os.path.isfile(path):
            with open(path, "rb") as f:
                body = f.read()
        else:
            body = tone_wav()
        ctype = "audio/mpeg" if name.endswith(".mp3") else "audio/wav"
        rng = self.headers.get("Range", "")
        if rng.startswith("bytes="):
            start, _, end = rng[6:].partition("-")
            start = int(start or 0)
            end = min(int(end) if end else len(body) - 1, len(body) - 1)
            return self.send(206, body[start:end + 1], ctype, [
                ("Content-Range", "bytes %d-%d/%d" % (start, end, len(body))), ("Accept-Ranges", "bytes")])
        if event and self.headers.get("Icy-MetaData") == "1":
            # a live stream names its playlist event in the ICY StreamUrl, every ICY_INTERVAL bytes
            info = ("StreamTitle='';StreamUrl='%s';" % event).encode()
            info += b"\0" * (-len(info) % 16)
            block = bytes([len(info) // 16]) + info
            body = b"".join(body[i:i + ICY_INTERVAL] + block for i in range(0, len(body), ICY_INTERVAL))
            return self.send(200, body, ctype, [("icy-metaint", str(ICY_INTERVAL))], paced_chunk=ICY_INTERVAL + len(block))
        self.send(200, body, ctype, [("Accept-Ranges", "bytes")])

    def do_POST(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length)
        if self.headers.get_content_type() == "multipart/form-data":
            # an upload: its fields, and for a file its name and size
            parts = BytesParser(policy=policy.HTTP).parsebytes(
                b"Content-Type: " + self.headers["Content-Type"].encode() + b"\r\n\r\n" + body).iter_parts()
            form = {p.get_param("name", header="content-disposition"): "%s (%d bytes)" % (p.get_filename(), len(p.get_payload(decode=True)))
                    if p.get_filename() else p.get_content().strip() for p in parts}
        else:
            form = {k: v[0] for k, v in parse_qs(body.decode()).items()}
        st = self.state
        if url.path == "/oauth/token":
            with st.lock:
                if form.get("grant_type") != "refresh_token" or form.get("refresh_token") not in st.refresh:
                    return self.send_json({"error": "invalid_grant"}, 400)
                return self.send_json(st.issue(form["refresh_token"] in st.locked))
        if self.token_rejected(query):
            return self.send_json({"error": "invalid_token"}, 401)
        with st.lock:
            st.received.setdefault(url.path, []).append(form)
            if url.path == "/bookmarks.json" and "bookmark" in form:
                b = form["bookmark"]
                if b in st.bookmarks:
                    st.bookmarks.remove(b)
                else:
                    st.bookmarks.append(b)
        self.send_json({"status": "ok"})


def main():
    parser = argparse.ArgumentParser(description="FFH backend stand-in")
    parser.add_argument("--data", default=os.path.join(HERE, "data"))
    parser.add_argument("--port", type=int, default=48443)
    parser.add_argument("--cert", default=os.path.join(HERE, "localhost.crt"))
    parser.add_argument("--key", default=os.path.join(HERE, "localhost.key"))
    args = parser.parse_args()
    Handler.state = State(args.data)
    server = ThreadingHTTPServer(("localhost", args.port), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(args.cert, args.key)
    server.socket = ctx.wrap_socket(server.socket, server_side=True)
    print("FFH stand-in on https://localhost:%d serving %s" % (args.port, args.data), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
