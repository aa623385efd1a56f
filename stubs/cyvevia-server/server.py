#!/usr/bin/env python3
"""Stand-in for a venue's Cyvevia audio and web server and for the site finder, which can't be had
here. It runs beside the app on this machine (the tests' network namespace) and does the real work
from the files in its data folder:
- info packets every half second to 239.192.0.11:20118, as CyveviaService.getServerInfo reads them;
- one Opus tone per channel (one channel carries two streams, left and right) as RTP packets to
  239.192.0.(12 + n):20118, and to direct clients that ask over UDP port 20117;
- HTTP: /Cyvevia/checkin.php, /Cyvevia/label_update.php and the files they name, and the site
  finder's /AVLicense/nearby.php.
Usage: server.py DATA_FOLDER [PARENT_PID]; it ends when its parent does."""
import ctypes, ctypes.util, json, math, os, socket, struct, sys, threading, time
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs, unquote

DATA = sys.argv[1]
PARENT = int(sys.argv[2]) if len(sys.argv) > 2 else None
CONF = json.load(open(os.path.join(DATA, 'server.json')))
RATES = {2: (16000, 320), 3: (48000, 960)}  # sample-rate index: Opus rate, 20 ms frame (the app's table)
INFO_GROUP, PORT, DIRECT_GROUP, DIRECT_PORT = '239.192.0.11', 20118, '239.192.0.8', 20117
MAGIC = 17

opus = ctypes.CDLL(ctypes.util.find_library('opus'))
opus.opus_encoder_create.restype = ctypes.c_void_p
opus.opus_encoder_create.argtypes = [ctypes.c_int, ctypes.c_int, ctypes.c_int, ctypes.POINTER(ctypes.c_int)]
opus.opus_encode.argtypes = [ctypes.c_void_p, ctypes.POINTER(ctypes.c_int16), ctypes.c_int, ctypes.c_char_p, ctypes.c_int]


class Versions:
    """Counts the changes of the check-in file (low three bits) and the label file (bits 3-5)."""
    def __init__(self):
        self.seen, self.count = {}, {'checkin.xml': 0, 'label_update.xml': 0}

    def indicator(self):
        for name in self.count:
            data = open(os.path.join(DATA, name), 'rb').read()
            if name in self.seen and self.seen[name] != data:
                self.count[name] = (self.count[name] + 1) & 7
            self.seen[name] = data
        return self.count['checkin.xml'] | (self.count['label_update.xml'] << 3)


versions = Versions()
direct_clients = {}                       # (address, port) -> [channel, last keep-alive]
lock = threading.Lock()


def info_packet(indicator):
    CONF.update(json.load(open(os.path.join(DATA, 'server.json'))))
    p = bytearray(32 + 64 + 64)
    p[0], p[1], p[2], p[3], p[4] = MAGIC, len(p), CONF['rate_index'], CONF['server_id'] & 0xff, indicator
    p[8:12] = struct.pack('>I', CONF['server_id'])
    p[16], p[17] = len(CONF['channels']), 2
    p[18:22] = socket.inet_aton(CONF['address'])
    p[22], p[23] = CONF['http_port'] & 0xff, CONF['http_port'] >> 8
    p[24], p[25], p[26] = CONF['latency_pad'], 1, CONF['allow_free']
    p[27], p[28] = CONF.get('too_many_direct', 0), CONF.get('direct_only', 0)
    name, url = CONF['location_name'].encode()[:63], CONF['location_url'].encode()[:63]
    p[32:32 + len(name)] = name
    p[96:96 + len(url)] = url
    return bytes(p)


def multicast_socket():
    s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    s.setsockopt(socket.IPPROTO_IP, socket.IP_MULTICAST_TTL, 1)
    s.setsockopt(socket.IPPROTO_IP, socket.IP_MULTICAST_LOOP, 1)
    return s


def send_info():
    s = multicast_socket()
    while True:
        s.sendto(info_packet(versions.indicator()), (INFO_GROUP, PORT))
        time.sleep(0.5)


class Channel:
    """One channel: a tone per stream, encoded to 20 ms Opus frames at the sample-rate index's rate."""
    def __init__(self, number, tones, rate_index):
        self.number, self.tones, self.sample, self.rate_index = number, tones, 0, rate_index
        self.rate, self.frame = RATES[rate_index]
        error = ctypes.c_int()
        self.encoders = [opus.opus_encoder_create(self.rate, 1, 2049, ctypes.byref(error)) for _ in tones]

    def frames(self):
        out = []
        for tone, encoder in zip(self.tones, self.encoders):
            pcm = (ctypes.c_int16 * self.frame)(*[int(8000 * math.sin(2 * math.pi * tone * (self.sample + i) / self.rate))
                                                  for i in range(self.frame)])
            buf = ctypes.create_string_buffer(1500)
            n = opus.opus_encode(encoder, pcm, self.frame, buf, 1500)
            out.append(buf.raw[:n])
        self.sample += self.frame
        return out


def audio_packet(sequence, timestamp, indicator, rate_index, frames):
    first = frames[0]
    p = struct.pack('>BBHII', 0x80, 96, sequence & 0xffff, timestamp & 0xffffffff, CONF['server_id'])
    p += bytes([5, indicator, rate_index, len(first) & 0xff, len(first) >> 8]) + first
    for extra in frames[1:]:
        p += struct.pack('<H', len(extra)) + extra
    return p


def send_audio():
    s = multicast_socket()
    channels, sequence, start = [], 0, time.monotonic()
    while True:
        indicator = versions.indicator()
        if not channels or channels[0].rate_index != CONF['rate_index']:     # a new rate starts new tones
            channels = [Channel(n, tones, CONF['rate_index']) for n, tones in enumerate(CONF['channels'])]
        with lock:
            for key in [k for k, v in direct_clients.items() if time.monotonic() - v[1] > 3]:
                del direct_clients[key]
            clients = list(direct_clients.items())
        for channel in channels:
            packet = audio_packet(sequence, sequence * channel.frame, indicator, channel.rate_index, channel.frames())
            s.sendto(packet, ('239.192.0.%d' % (12 + channel.number), PORT))
            for address, (wanted, _) in clients:
                if wanted == channel.number + 1:
                    s.sendto(packet, address)
        sequence += 1
        time.sleep(max(0, start + sequence * 0.02 - time.monotonic()))


def serve_direct():
    """Direct clients send [17, channel, stop] to 239.192.0.8:20117 (later to this address) and
    listen on 20117 themselves, so their requests are read from a raw socket: each is answered with
    the info packet, and a channel other than 0 gets its audio until stop is set or keep-alives end."""
    raw = socket.socket(socket.AF_INET, socket.SOCK_RAW, socket.IPPROTO_UDP)
    raw.setsockopt(socket.IPPROTO_IP, socket.IP_ADD_MEMBERSHIP,
                   socket.inet_aton(DIRECT_GROUP) + socket.inet_aton('127.0.0.1'))
    out = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    answered = {}
    while True:
        data, (host, _) = raw.recvfrom(2048)
        header = (data[0] & 15) * 4
        source_port, dest_port, length = struct.unpack('>HHH', data[header:header + 6])
        payload = data[header + 8:header + length]
        if dest_port != DIRECT_PORT or len(payload) != 3 or payload[0] != MAGIC:
            continue
        address, now = (host, source_port), time.monotonic()
        with lock:
            if payload[2] == 1:
                direct_clients.pop(address, None)
            elif payload[1] != 0:
                direct_clients[address] = [payload[1], now]
        if now - answered.get(address, 0) >= 0.25:     # keep-alives may come faster than needed
            answered[address] = now
            out.sendto(info_packet(versions.indicator()), address)


def nearby(query):
    lat, lng, radius = float(query['lat'][0]), float(query['long'][0]), float(query['radius'][0])
    result = ET.Element('sites')
    for site in ET.parse(os.path.join(DATA, 'sites.xml')).getroot():
        a, b = math.radians(lat), math.radians(float(site.get('latitude')))
        d_lat, d_lng = b - a, math.radians(float(site.get('longitude')) - lng)
        h = math.sin(d_lat / 2) ** 2 + math.cos(a) * math.cos(b) * math.sin(d_lng / 2) ** 2
        distance = 2 * 6371008.8 * math.asin(math.sqrt(h))
        if distance <= radius:
            found = ET.SubElement(result, 'site', site.attrib)
            found.set('distance', '%.1f' % distance)
    return ET.tostring(result)


class Web(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        files = {'/Cyvevia/checkin.php': 'checkin.xml', '/Cyvevia/label_update.php': 'label_update.xml'}
        try:
            if url.path == '/AVLicense/nearby.php':
                body, kind = nearby(parse_qs(url.query)), 'text/xml'
            else:
                name = files.get(url.path) or os.path.basename(unquote(url.path))
                if not url.path.startswith('/Cyvevia/'):
                    raise FileNotFoundError
                body = open(os.path.join(DATA, name), 'rb').read()
                kind = 'text/xml' if name.endswith('.xml') else 'application/octet-stream'
        except (OSError, KeyError, ValueError):
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


for job in (send_info, send_audio, serve_direct):
    threading.Thread(target=job, daemon=True).start()
web = ThreadingHTTPServer(('0.0.0.0', CONF['http_port']), Web)
threading.Thread(target=web.serve_forever, daemon=True).start()
while PARENT is None or os.getppid() == PARENT:
    time.sleep(0.5)
