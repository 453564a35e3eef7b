#!/usr/bin/env python3
"""Stand-in for the photo service's API and web pages, for runs and tests of the app.

Serves, on 127.0.0.1, what the app asks for, computed from a JSON data file (see sample.json):
  GET /p/<code>/        a post's public page, whose window._sharedData holds the post
  GET /media/<name>     a media file: a small solid-colour PNG, or a few bytes for a .mp4 name
Usage: server.py DATA_FILE [PORT]   (PORT 0 picks a free one; the chosen one is printed)
"""
import hashlib
import json
import struct
import sys
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit


def png(name, size=64):
    """A size x size PNG in one colour taken from the name."""
    r, g, b = hashlib.md5(name.encode()).digest()[:3]
    row = b'\0' + bytes((r, g, b)) * size
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * size)) + chunk(b'IEND', b''))


class Service:
    def __init__(self, data):
        self.data = data
        self.users = {u['pk']: u for u in data.get('users', [])}

    def media_url(self, base, name):
        return base + '/media/' + name

    def post_page(self, base, code):
        post = next((p for p in self.data.get('posts', []) if p['code'] == code), None)
        if post is None:
            return None
        owner = self.users[post['owner']]

        def node(item):
            return {'display_url': self.media_url(base, item['image']), 'is_video': 'video' in item,
                    'video_url': self.media_url(base, item['video']) if 'video' in item else None}

        media = dict(node(post['media'][0]))
        media['owner'] = {'username': owner['username'], 'profile_pic_url': self.media_url(base, owner['profile_pic'])}
        if post.get('caption'):
            media['edge_media_to_caption'] = {'edges': [{'node': {'text': post['caption']}}]}
        if len(post['media']) > 1:
            media['edge_sidecar_to_children'] = {'edges': [{'node': node(m)} for m in post['media']]}
        shared = {'entry_data': {'PostPage': [{'graphql': {'shortcode_media': media}}]}}
        return ('<!DOCTYPE html><html><head><title>Post</title></head><body>'
                '<script type="text/javascript">window._sharedData = ' + json.dumps(shared).replace('</', '<\\/')
                + ';</script></body></html>')


class Handler(BaseHTTPRequestHandler):
    service = None

    def reply(self, status, body, kind):
        body = body.encode() if isinstance(body, str) else body
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = urlsplit(self.path).path
        base = 'http://' + self.headers.get('Host', '%s:%d' % self.server.server_address)
        parts = [p for p in path.split('/') if p]
        if len(parts) == 2 and parts[0] == 'media':
            if parts[1].endswith('.mp4'):
                return self.reply(200, b'\0\0\0\x18ftypmp42' + parts[1].encode(), 'video/mp4')
            return self.reply(200, png(parts[1]), 'image/png')
        if len(parts) == 2 and parts[0] == 'p':
            page = self.service.post_page(base, parts[1])
            if page is not None:
                return self.reply(200, page, 'text/html; charset=utf-8')
        self.reply(404, '{"status": "fail", "message": "not found"}', 'application/json')

    def log_message(self, fmt, *args):
        sys.stderr.write('stub server: ' + fmt % args + '\n')


def main():
    with open(sys.argv[1]) as f:
        Handler.service = Service(json.load(f))
    port = int(sys.argv[2]) if len(sys.argv) > 2 else 8080
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print('stub server on http://127.0.0.1:%d/' % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
