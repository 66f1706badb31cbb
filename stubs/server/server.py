#!/usr/bin/env python3
# Stands in for the app's servers: the city-guide API (cityapps.example), the content server
# (guide.example) and the Google static-map and geocoding calls. Runs and tests reach it as the
# JVM's HTTP proxy, so it gets absolute URLs and answers by host and path, from its own data in
# data/. Python 3 standard library only. Usage: server.py [port]   (default 18089)
import json, math, os, re, sqlite3, struct, sys, threading, time, zipfile, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DATA, BUILD = os.path.join(HERE, 'data'), os.path.join(HERE, 'build')
FEEDBACK = os.path.join(HERE, 'feedback.log')
API, GUIDE, MAPS = 'cityapps.example', 'guide.example', 'maps.googleapis.com'
GREY = (200, 200, 200)
lock = threading.Lock()


def read(name):
    with open(os.path.join(DATA, name), encoding='utf-8') as f:
        return f.read()


def png(w, h, rgb):
    """A solid-colour RGB PNG."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def build():
    """Builds each city's package (<en_name>.db from schema.sql + <en_name>.sql, and the pictures)."""
    os.makedirs(BUILD, exist_ok=True)
    cities, schema = json.loads(read('catalogue.json'))['cities'], read('schema.sql')
    for c in cities:
        en, tmp = c['en_name'], os.path.join(BUILD, '%s.%d.tmp' % (c['en_name'], os.getpid()))
        con = sqlite3.connect(tmp)
        con.executescript(schema + read(en + '.sql'))
        c['places'] = con.execute('SELECT id, zh_name, short_desc, category FROM city_place').fetchall()
        con.close()
        os.replace(tmp, os.path.join(BUILD, en + '.db'))
        with zipfile.ZipFile(tmp, 'w') as z:  # the .db stored, the pictures deflated
            z.write(os.path.join(BUILD, en + '.db'), en + '.db')
            for name, w, h in (('Icon@2x.png', 114, 114), ('Default@2x.png', 64, 96), ('Cover_HeaderPic@2x.png', 128, 64)):
                z.writestr(zipfile.ZipInfo(name, (2013, 6, 1, 18, 0, 0)), png(w, h, c['colour']), zipfile.ZIP_DEFLATED)
        os.replace(tmp, os.path.join(BUILD, en + '.zip'))
        with open(os.path.join(BUILD, en + '.zip'), 'rb') as f:
            c['zip'] = f.read()
        c['api'] = json.loads(read(en + '.json'))
    return cities


def catalogue():
    keys = ('id', 'zh_name', 'en_name', 'is_promoted', 'country', 'created_at', 'modified_at', 'is_official')
    return [dict({k: c[k] for k in keys}, download_url='http://%s/packages/%s.zip' % (API, c['en_name']),
                 file_size=len(c['zip']), city_cover_pic='http://%s/media/covers/%s.png' % (API, c['en_name']))
            for c in CITIES]


def links(city):
    return {'cityapps': [{'app': c['en_name'], 'name': c['zh_name'] + '城市指南', 'desc': c['country'] + ' · ' + c['zh_name'],
                          'link': 'http://%s/' % API, 'icon': '/media/icons/%s.png' % c['en_name']}
                         for c in CITIES if c is not city]}


def contents(city, since):
    """Pictures, places and topics changed after `since`, in the form City.getnetwork parses."""
    return {kind: [dict(i, info=json.dumps(i['info'], ensure_ascii=False)) if 'info' in i else i
                   for i in items if i['modified_at'] > since]
            for kind, items in city['api']['contents'].items()}


def geocode(latlng):
    try:
        lat, lng = map(float, latlng.split(','))
    except ValueError:
        return {'results': [], 'status': 'INVALID_REQUEST'}
    c = min(CITIES, key=lambda c: (c['lat'] - lat) ** 2 + ((c['lng'] - lng) * math.cos(math.radians(lat))) ** 2)
    return {'status': 'OK', 'results': [{
        'formatted_address': c['country'] + c['zh_name'], 'types': ['locality', 'political'],
        'address_components': [{'long_name': c['zh_name'], 'short_name': c['zh_name'], 'types': ['locality', 'political']},
                               {'long_name': c['country'], 'short_name': c['country'], 'types': ['country', 'political']}],
        'geometry': {'location': {'lat': c['lat'], 'lng': c['lng']}, 'location_type': 'APPROXIMATE'}}]}


def page(title, body):
    return '<html><head><meta charset="utf-8"><title>%s</title></head><body><h1>%s</h1>%s</body></html>' % (title, title, body)


def city_page(c, kind):
    if kind == 'tips':
        return page(c['zh_name'] + '旅行贴士', ''.join('<p>%s</p>' % t for t in c['api']['tips']) + '<h2>推荐地点</h2><ul>' + ''.join(
            '<li><a href="http://%s/%s/places/%d">%s</a> %s</li>' % (GUIDE, c['en_name'], p[0], p[1], p[2]) for p in c['places']) + '</ul>')
    if kind == 'hotels':
        return page(c['zh_name'] + '酒店预订', '<ul>' + ''.join('<li>%s %s</li>' % p[1:3] for p in c['places'] if p[3] == 16) + '</ul>')
    if kind == 'offers':
        return page(c['zh_name'] + '惊喜与特价', offer_list(c))


def offer_list(c):
    return '<ul>' + ''.join('<li>%s %s</li>' % (o['content'], '预订' if o['is_booking'] == 'true' else o['price'])
                            for o in c['api']['offers']) + '</ul>'


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def do_GET(self):
        self.route()

    do_HEAD = do_POST = do_GET

    def send(self, code, body, ctype='application/json; charset=utf-8', headers=()):
        if isinstance(body, str):
            body = body.encode('utf-8')
        elif not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def package(self, data):
        m = re.match(r'bytes=(\d+)-(\d*)$', self.headers.get('Range', ''))
        if not m:
            return self.send(200, data, 'application/zip', [('Accept-Ranges', 'bytes')])
        start, end = int(m[1]), min(int(m[2] or len(data) - 1), len(data) - 1)
        if start >= len(data):
            return self.send(416, b'', 'application/zip', [('Content-Range', 'bytes */%d' % len(data))])
        self.send(206, data[start:end + 1], 'application/zip',
                  [('Accept-Ranges', 'bytes'), ('Content-Range', 'bytes %d-%d/%d' % (start, end, len(data)))])

    def route(self):
        u = urlsplit(self.path)
        host = (u.netloc or self.headers.get('Host', '')).split(':')[0].lower()
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        form = {k: v[0] for k, v in parse_qs(body.decode('utf-8', 'replace')).items()}
        query = {k: v[0] for k, v in parse_qs(u.query).items()}
        parts, post = [p for p in u.path.split('/') if p], self.command == 'POST'
        city = CITY.get(parts[1] if len(parts) > 1 and parts[0] in ('api', 'packages', 'media') else parts[0] if parts else '')
        html = 'text/html; charset=utf-8'
        if host == API and not post:
            if parts == ['api', 'app_collections']:
                return self.send(200, catalogue())
            if city and len(parts) == 3 and parts[0] == 'api' and parts[2] in ('info', 'ads', 'daodao', 'offers'):
                return self.send(200, city['api'][parts[2]])
            if city and parts == ['api', city['en_name'], 'links_android']:
                return self.send(200, links(city))
            if len(parts) == 2 and parts[0] == 'packages' and parts[1].endswith('.zip') and parts[1][:-4] in CITY:
                return self.package(CITY[parts[1][:-4]]['zip'])
            if not parts:
                return self.send(200, page('城市指南', '<ul>' + ''.join('<li><a href="http://%s/packages/%s.zip">%s</a></li>' % (
                    API, c['en_name'], c['zh_name']) for c in CITIES) + '</ul>'), html)
        if host == API and post and city and parts == ['api', city['en_name'], 'feedback']:
            with lock, open(FEEDBACK, 'a', encoding='utf-8') as f:
                f.write(json.dumps(dict(time=time.strftime('%Y-%m-%d %H:%M:%S'), city=city['en_name'], **form), ensure_ascii=False) + '\n')
            return self.send(200, {'status': 'ok'})
        if host == GUIDE and post and city and parts == ['api', city['en_name'], 'contents']:
            return self.send(200, contents(city, form.get('datetime', '')))
        if host in (API, GUIDE) and not post:
            if city and len(parts) == 2 and parts[1] in ('tips', 'hotels', 'offers'):
                return self.send(200, city_page(city, parts[1]), html)
            if parts[:1] == ['media'] and re.search(r'\.(png|jpg)$', u.path):
                return self.send(200, png(64, 48, city['colour'] if city else GREY), 'image/png')
        if host == MAPS and u.path == '/maps/api/staticmap':
            w, h = (list(map(int, re.findall(r'\d+', query.get('size', '')))) + [100, 100])[:2]
            return self.send(200, png(min(max(w, 1), 640), min(max(h, 1), 640), GREY), 'image/png')
        if host == MAPS and u.path == '/maps/api/geocode/json':
            return self.send(200, geocode(query.get('latlng', '')))
        if host == 'cityguide.example' and parts == ['offers']:
            return self.send(200, page('惊喜与特价', ''.join('<h2>%s</h2>%s' % (c['zh_name'], offer_list(c)) for c in CITIES)), html)
        self.send(404, page('404', self.path), html)


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 18089
    CITIES = build()
    CITY = {c['en_name']: c for c in CITIES}
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print('stand-in server on 127.0.0.1:%d' % port, flush=True)
    server.serve_forever()
