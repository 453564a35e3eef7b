#!/usr/bin/env python3
"""Stand-in for the photo service's API and web pages, for runs and tests of the app.

Serves, on 127.0.0.1, what the app asks for, computed from a JSON data file (see sample.json):
  GET /p/<code>/        a post's public page, whose window._sharedData holds the post
  GET /media/<name>     a media file: a solid-colour PNG (?size=N pixels wide), or a few bytes for
                        a .mp4 name
  GET /feed/...         media feeds, PAGE posts a page, paged by ?max_id= (an offset); the reply
                        has next_max_id unless it is the last page:
      tag/<name>, location/<place pk>, popular, archived, usertags/<user pk>,
      saved and collection/<id> (their items wrap each post in "media"), user/<user pk> (a
      private user's posts only when the account follows them)
  GET /feed/liked      the posts the account liked (feed/saved: the ones it saved)
  GET /feed/reel/<pk>   a user's stories
  GET /collections/list   the account's saved collections, each with its id and name
  GET /tags/search?q=, /location_search?q=   the hashtags and places whose name holds the query
  GET /app/version      the app's version reply ("version" in the data)
  GET /users/info/<pk>, /users/search?q=   a profile; the users whose name holds the query
  GET /friendships/show|followers|following/<pk>   how the account stands to a user; user lists
  POST /friendships/create|destroy/<pk>   follow (a request, for a private user) and unfollow;
                        they change the stored state of the account ("account" in the data)
Usage: server.py DATA_FILE [PORT]   (PORT 0 picks a free one; the chosen one is printed)
"""
import hashlib
import json
import struct
import sys
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PAGE = 6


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
        self.posts = {p['code']: p for p in data.get('posts', [])}
        self.account = data.get('account', {})

    def user_json(self, base, pk, full=False):
        u = self.users[pk]
        out = {'pk': u['pk'], 'username': u['username'], 'full_name': u.get('full_name', ''),
               'profile_pic_url': self.media_url(base, u['profile_pic']) + '?size=150'}
        if full:
            out.update({'biography': u.get('biography', ''), 'is_private': u.get('is_private', False),
                        'media_count': len([p for p in self.data.get('posts', []) if p['owner'] == pk]),
                        'follower_count': len(self.followers(pk)), 'following_count': len(self.following(pk)),
                        'hd_profile_pic_url_info': {'url': self.media_url(base, u['profile_pic']) + '?size=640'}})
        return out

    def following(self, pk):
        return self.users[pk].setdefault('following', [])

    def followers(self, pk):
        return [u for u in self.users if pk in self.following(u)]

    def friendship(self, pk):
        me = self.account.get('pk')
        return {'following': pk in self.following(me), 'is_private': self.users[pk].get('is_private', False),
                'outgoing_request': pk in self.account.setdefault('requested', []), 'status': 'ok'}

    def follow(self, pk, on):
        following, requested = self.following(self.account.get('pk')), self.account.setdefault('requested', [])
        for ids in (following, requested):
            if pk in ids:
                ids.remove(pk)
        if on:
            (requested if self.users[pk].get('is_private') else following).append(pk)
        return {'status': 'ok', 'friendship_status': self.friendship(pk)}

    def api(self, base, method, parts, query):
        """The reply to an API call as (status, JSON object), or None for an unknown address."""
        kind, pk = '/'.join(parts[:2]), (parts[2] if len(parts) > 2 else None)
        user_kinds = ('users/info', 'friendships/show', 'friendships/followers', 'friendships/following',
                      'friendships/create', 'friendships/destroy', 'feed/reel', 'feed/user')
        if kind in user_kinds and pk not in self.users:
            return 404, {'status': 'fail', 'message': 'User not found'}
        if method == 'POST' and kind in ('friendships/create', 'friendships/destroy'):
            return 200, self.follow(pk, kind.endswith('create'))
        if method != 'GET':
            return None
        if kind == 'users/info':
            return 200, {'status': 'ok', 'user': self.user_json(base, pk, True)}
        q = query.get('q', [''])[0].lower()
        if parts == ['users', 'search']:
            hits = [self.user_json(base, u['pk']) for u in self.data.get('users', [])
                    if q and (q in u['username'].lower() or q in u.get('full_name', '').lower())]
            return 200, {'status': 'ok', 'users': hits, 'has_more': False}
        if parts == ['tags', 'search']:
            tags = sorted({t for p in self.data.get('posts', []) for t in p.get('tags', []) if q and q in t})
            return 200, {'status': 'ok', 'hashtags': [
                {'name': t, 'media_count': len([p for p in self.data['posts'] if t in p.get('tags', [])])} for t in tags]}
        if parts == ['location_search']:
            return 200, {'status': 'ok', 'places': [
                {'name': pl['name'], 'location': {'pk': pl['pk'], 'lat': pl['lat'], 'lng': pl['lng']}}
                for pl in self.data.get('places', []) if q and q in pl['name'].lower()]}
        if parts == ['collections', 'list']:
            return 200, {'status': 'ok', 'items': [{'collection_id': cid, 'collection_name': c['name']}
                                                   for cid, c in self.account.get('collections', {}).items()]}
        if parts == ['app', 'version']:
            return 200, self.data.get('version', {})
        if kind == 'friendships/show':
            return 200, self.friendship(pk)
        if kind in ('friendships/followers', 'friendships/following'):
            ids = self.followers(pk) if kind.endswith('followers') else self.following(pk)
            return 200, {'status': 'ok', 'users': [self.user_json(base, i) for i in ids]}
        if kind == 'feed/reel':
            return 200, {'status': 'ok', 'items': [dict(self.versions(base, s), id=pk + '_s%d' % i, video_versions=
                                                        self.versions(base, s).get('video_versions', []))
                                                   for i, s in enumerate(self.users[pk].get('stories', []))]}
        if kind == 'feed/user':
            me = self.account.get('pk')
            if self.users[pk].get('is_private') and pk != me and pk not in self.following(me):
                return 403, {'status': 'fail', 'message': 'Not authorized to view user'}
        return None

    def versions(self, base, item):
        """An item's image renditions (small first, full last) and its video versions, if any."""
        url = self.media_url(base, item['image'])
        out = {'image_versions2': {'candidates': [{'url': url + '?size=150', 'width': 150, 'height': 150},
                                                  {'url': url, 'width': 1080, 'height': 1080}]}}
        if 'video' in item:
            out['video_versions'] = [{'url': self.media_url(base, item['video']), 'width': 640, 'height': 640}]
        return out

    def node(self, base, code):
        post = self.posts[code]
        node = {'id': code + '_' + post['owner'], 'pk': code, 'code': code, 'taken_at': post.get('taken_at', 0),
                'user': self.user_json(base, post['owner']), 'like_count': post.get('likes', 0),
                'comment_count': post.get('comments', 0), 'view_count': post.get('views', 0),
                'has_liked': code in self.account.get('liked', []),
                'caption': {'text': post['caption']} if post.get('caption') else None,
                'video_versions': []}
        node.update(self.versions(base, post['media'][0]))
        if len(post['media']) > 1:
            node['carousel_media'] = [self.versions(base, m) for m in post['media']]
            node['video_versions'] = []
        return node

    def feed_codes(self, parts):
        """The post codes of the feed at /feed/<parts>, or None."""
        posts = self.data.get('posts', [])
        kind, arg = parts[0], (parts[1] if len(parts) > 1 else None)
        if kind == 'tag':
            return [p['code'] for p in posts if arg in p.get('tags', [])]
        if kind == 'location':
            return [p['code'] for p in posts if p.get('place') == arg]
        if kind == 'popular':
            return [p['code'] for p in sorted(posts, key=lambda p: -p.get('likes', 0))]
        if kind == 'user':
            return [p['code'] for p in posts if p['owner'] == arg]
        if kind == 'usertags':
            return [p['code'] for p in posts if arg in p.get('tagged', [])]
        if kind == 'liked':
            return list(self.account.get('liked', []))
        if kind == 'archived':
            return list(self.account.get('archived', []))
        if kind == 'saved':
            return list(self.account.get('saved', []))
        if kind == 'collection':
            collection = self.account.get('collections', {}).get(arg)
            return None if collection is None else list(collection['posts'])
        return None

    def feed(self, base, parts, query):
        codes = self.feed_codes(parts)
        if codes is None:
            return None
        start = int(query.get('max_id', ['0'])[0])
        nodes = [self.node(base, c) for c in codes[start:start + PAGE]]
        if parts[0] in ('saved', 'collection'):
            nodes = [{'media': n} for n in nodes]
        page = {'items': nodes, 'status': 'ok'}
        if start + PAGE < len(codes):
            page['next_max_id'] = str(start + PAGE)
        return page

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
        path, query = urlsplit(self.path).path, parse_qs(urlsplit(self.path).query)
        base = 'http://' + self.headers.get('Host', '%s:%d' % self.server.server_address)
        parts = [p for p in path.split('/') if p]
        if len(parts) == 2 and parts[0] == 'media':
            if parts[1].endswith('.mp4'):
                return self.reply(200, b'\0\0\0\x18ftypmp42' + parts[1].encode(), 'video/mp4')
            return self.reply(200, png(parts[1], min(1080, int(query.get('size', ['64'])[0]))), 'image/png')
        if len(parts) == 2 and parts[0] == 'p':
            page = self.service.post_page(base, parts[1])
            if page is not None:
                return self.reply(200, page, 'text/html; charset=utf-8')
        if self.answer_api('GET', base, parts, query):
            return
        if len(parts) >= 2 and parts[0] == 'feed':
            page = self.service.feed(base, parts[1:], query)
            if page is not None:
                return self.reply(200, json.dumps(page), 'application/json')
        self.reply(404, '{"status": "fail", "message": "not found"}', 'application/json')

    def answer_api(self, method, base, parts, query):
        reply = self.service.api(base, method, parts, query)
        if reply is not None:
            self.reply(reply[0], json.dumps(reply[1]), 'application/json')
        return reply is not None

    def do_POST(self):
        split = urlsplit(self.path)
        self.rfile.read(int(self.headers.get('Content-Length', 0)))
        base = 'http://' + self.headers.get('Host', '%s:%d' % self.server.server_address)
        if not self.answer_api('POST', base, [p for p in split.path.split('/') if p], parse_qs(split.query)):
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
