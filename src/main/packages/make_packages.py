#!/usr/bin/env python3
"""Writes the resource archive the game reads (Node.ensureOffsets, resolveTask, readValue) as the
jar resources OUT/pkg.0, OUT/pkg.1, ... of 32768 bytes each (GameScreen.openStream).

Usage: make_packages.py OUT_DIR
Inputs beside this file: tables.json (package 3), scenes.json (packages 4 to 29); packages 0, 1, 2
are the dictionaries, from Debian's word lists in /usr/share/dict (wamerican-small, wamerican,
wamerican-large). All numbers are big-endian.
"""
import json, os, re, struct, sys, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
DICT = '/usr/share/dict/american-english'
LISTS = [DICT + '-small', DICT, DICT + '-large']
NAME, CHUNK, COUNT = 'pkg', 32768, 30
LETTERS = 'abcdefghijklmnopqrstuvwxyz'
TYPES = {'token': 1, 'bytes': 2, 'sound': 3, 'image': 4, 'font': 8, 'sheet': 9, 'box': 12, 'text': 15,
         'label': 17, 'group': 18, 'select': 20, 'anim': 21}


def short(v):
    return struct.pack('>h', v)


def integer(v):
    return struct.pack('>i', v)


def chunk_crc(kind, data):
    return struct.pack('>I', zlib.crc32(kind + data))


class Package:
    """One package: its dependency list, its values and the refs slots their inline objects take."""

    def __init__(self, spec, counts):
        self.deps = spec.get('deps', [])
        self.values = values_of(spec)
        self.counts = counts
        self.own = 2 + sum(counts[d] for d in self.deps)  # tag of this package's first own object
        self.slots, self.names, self.body = 0, {}, bytearray()

    def bytes(self):
        for v in self.values:
            self.value(v)
        head = integer(len(self.deps)) + b''.join(short(d) for d in self.deps)
        return head + integer(len(self.values)) + integer(self.slots) + bytes(self.body)

    def put(self, data):
        self.body += data

    def value(self, v, code=None):
        """A value: tag 1 null, tag n >= 2 a back-reference, tag 0 an inline object whose type code
        follows unless the reader fixes it (code given)."""
        if v is None:
            return self.put(short(1))
        if isinstance(v, str):
            if ':' in v:
                dep, index = (int(x) for x in v[1:].split(':'))
                position = self.deps.index(dep)
                return self.put(short(2 + sum(self.counts[d] for d in self.deps[:position]) + index))
            return self.put(short(self.own + self.names[v[1:]]))
        self.put(short(0))
        if code is None:
            self.put(short(TYPES[v['t']]))
        slot = self.slots
        self.slots += 1
        getattr(self, 'w_' + v['t'])(v)
        if 'name' in v:
            self.names[v['name']] = slot  # refs[slot] is set once the body is read

    def shorts8(self, records):  # type 7 without code: short count of 8-short records
        self.put(short(0) + short(len(records)))
        self.slots += 1
        for r in records:
            self.put(b''.join(short(x) for x in r))

    def bounds(self, v):  # Bounds.readFrom: x, y, width, height, tag (bit 0 enabled)
        self.put(b''.join(short(x) for x in v['r']) + b'\1')

    def w_box(self, v):
        self.bounds(v)

    def w_group(self, v):  # GameScreen.readActor
        self.bounds(v)
        self.put(bytes([0 if v.get('hidden') else 1, 0, v.get('vertical', 0)]))
        self.put(integer(len(v.get('items', []))))
        for item in v.get('items', []):
            self.value(item)
        for _ in range(3):  # viewport, down arrow, up arrow
            self.value(None)

    def w_select(self, v):  # Node.readLayer kind 1: an actor, then selection, skipDisabled, wrap
        self.w_group(v)
        self.put(integer(0) + b'\0' + bytes([v.get('wrap', 0)]))

    def w_label(self, v):  # GameScreen.readArray
        self.bounds(v)
        self.put(bytes([0 if v.get('hidden') else 1, 0]))
        self.value(v.get('font'))
        self.value(v.get('text'))
        self.value(v.get('src'))
        wrap = v.get('wrap', 0)
        self.put(short(wrap) + bytes([1 if wrap else 0]))

    def w_text(self, v):  # the length counts the terminating 0
        data = v['s'].encode('ascii') + b'\0'
        self.put(short(len(data)) + data)

    def w_token(self, v):
        self.put(integer(len(v['v'])) + b''.join(integer(x) for x in v['v']))

    def w_bytes(self, v):
        self.put(integer(len(v['v'])) + bytes(x & 0xff for x in v['v']))

    def w_sound(self, v):
        self.put(integer(0))

    def w_anim(self, v):  # frame, running, duration, no items
        self.put(integer(0) + b'\0' + integer(v['ms']) + integer(0))

    def w_sheet(self, v):  # frames (type 7), then the source image with its code
        if 'grid' in v:
            n, size = v['grid']
            v = dict(v, frames=[[0, 0, size, size, 0, 0, size, size]] * n)
        self.shorts8(v['frames'])
        self.value(v['src'])

    def w_font(self, v):  # char map (type 6, no code), glyph sheet, line spacing
        self.value(v['map'], code=6)
        self.value(v['sheet'])
        self.put(bytes([v['spacing']]))

    def w_charmap(self, v):  # glyph records x y w h dx dy advance key; lookup length; line height
        first, last = v['first'], v['last']
        self.shorts8([v['glyph'] + [c] for c in range(first, last + 1)])
        self.put(integer(3 + last - first + 1) + short(v['height']))

    def w_image(self, v):
        """A blank (fully transparent) 1-bit indexed PNG in the pieces readRecord assembles:
        the IHDR, tRNS and IDAT data with their CRCs; the PNG signature, chunk names and IEND
        are the reader's."""
        w, h = v['w'], v['h']
        ihdr = struct.pack('>IIBBBBB', w, h, 1, 3, 0, 0, 0)
        idat = zlib.compress(bytes((1 + (w + 7) // 8) * h))
        trns = b'\0'
        rgb = b'\0\0\0'
        remaining = 21 + len(idat) + 4 + len(trns) + 4
        self.put(integer(remaining) + short(len(rgb) // 3) + short(len(trns)) + b'\0')
        self.put(ihdr + chunk_crc(b'IHDR', ihdr))
        self.put(trns + chunk_crc(b'tRNS', trns))
        self.put(integer(len(idat)) + idat + chunk_crc(b'IDAT', idat))
        self.put(short(0) + short(len(rgb) // 3) + rgb + chunk_crc(b'PLTE', rgb))  # palette, type 5
        self.slots += 1


def values_of(spec):
    """The value list of a package spec: a generated page, or values/size/fill/at."""
    if 'page' in spec:
        return page(spec)
    values = list(spec.get('values', []))
    values += [None] * (spec.get('size', len(values)) - len(values))
    for first, last, v in spec.get('fill', []):
        values[first:last + 1] = [v] * (last - first + 1)
    for index, v in spec.get('at', {}).items():
        values[int(index)] = v
    return values


def page(spec):
    """A menu or intro page: 0 root, 1 frame, 2 list (or a plain window), 6 commands, refs."""
    font = '@8:0' if 8 in spec.get('deps', []) else None

    def pane(x):
        label = [{'t': 'label', 'r': [0, 4, 80, 10], 'font': font}] if font else []
        return {'t': 'group', 'r': [x, 300, 80, 20], 'items': label}

    frame = {'t': 'group', 'name': 'frame', 'r': [0, 0, 240, 320],
             'items': [{'t': 'group', 'r': [0, 0, 240, 20]}, pane(0), pane(160)]}
    if spec['page'] == 'intro':
        window = {'t': 'box', 'name': 'list', 'r': [0, 20, 240, 280]}
    else:
        items = []
        for i, choices in enumerate(spec['items']):
            item = {'t': 'box', 'name': 'item%d' % i, 'r': [20, 4 + 24 * i, 200, 20]}
            if choices == 'text':  # a line of text (the records page)
                item = {'t': 'group', 'name': 'item%d' % i, 'r': [20, 4 + 24 * i, 200, 20],
                        'items': [{'t': 'label', 'r': [0, 4, 200, 10], 'font': font}]}
            elif choices:
                item = {'t': 'group', 'name': 'item%d' % i, 'r': [20, 4 + 24 * i, 200, 20], 'items': [
                    {'t': 'box', 'r': [0, 0, 100, 20]},
                    {'t': 'select', 'r': [100, 0, 100, 20], 'wrap': 1,
                     'items': [{'t': 'box', 'r': [0, 0, 100, 20]} for _ in range(choices)]}]}
            items.append(item)
        window = {'t': 'group', 'name': 'list', 'r': [0, 20, 240, 280], 'vertical': 1, 'items': items}
    values = [{'t': 'group', 'r': [0, 0, 240, 320], 'items': [window, frame]}, '@frame', '@list',
              None, None, None, {'t': 'token', 'v': spec['commands']}] + [None] * 52
    for index, item in spec.get('refs', {}).items():
        values[int(index)] = '@list' if item == 'list' else '@item%d' % item
    return values


def nibbles(values):
    """Two values per byte, high nibble first, stored less 128."""
    values = values + [0] * (len(values) % 2)
    return [(values[i] << 4 | values[i + 1]) - 128 for i in range(0, len(values), 2)]


def tables():
    """Package 3: 0 letter counts, 1 letter values, 2 rack-leave weights, 3 level table,
    5 to 8 the premium squares by type (1 double letter .. 4 triple word)."""
    t = json.load(open(os.path.join(HERE, 'tables.json')))
    keys = list(LETTERS) + ['blank']
    counts = [t['tiles'][k][0] for k in keys]
    points = [t['tiles'][k][1] for k in keys]
    leave = [w for k in keys for w in t['leave'][k]]
    levels = [x for lv in t['levels'] for x in lv['cap']] + [x for lv in t['levels'] for x in lv['tiles']]
    squares = [[(r << 4 | c) - 128 for r, row in enumerate(t['board']) for c, ch in enumerate(row) if ch == kind]
               for kind in 'dtDT']
    assert sum(counts) == 100 and len(leave) == 54 and len(t['levels']) == 3
    return [{'t': 'bytes', 'v': v} for v in (nibbles(counts), nibbles(points), leave, levels)] + [None] + \
        [{'t': 'bytes', 'v': s} for s in squares]


def words(path):
    pattern = re.compile(rb'[a-z]{2,15}')
    with open(path, 'rb') as f:
        return {w for w in (line.strip() for line in f) if pattern.fullmatch(w)}


def trie(word_set):
    """The packed trie that Node.loadDictionary and isWordValid read, as 32-bit ints whose bits
    are read from the least significant up. Bits 0-19 L; then 2L bits of nodes (node number n
    starts at bit 20 + 2n: 1 bit end of word, 5 bits edge count, per edge 5 bits letter and
    bitStep bits child node number); then 5 bits bitStep, bitStep bits (unused, 0) and bitStep
    bits root node number. Equal subtrees are stored once."""
    root = {}
    for w in sorted(word_set):  # sorted, so that the archive is the same on every build
        node = root
        for ch in w:
            node = node.setdefault(ch - 97, {})
        node[-1] = True
    unique, order = {}, []

    def canon(node):
        key = (-1 in node, tuple((ch, canon(node[ch])) for ch in sorted(k for k in node if k >= 0)))
        if key not in unique:
            unique[key] = len(order)
            order.append(key)
        return unique[key]
    top = canon(root)
    step = 1
    while True:  # children come first, so the widest pointer is the root's number
        numbers, at = [], 0
        for end, edges in order:
            numbers.append(at // 2)
            size = 6 + len(edges) * (5 + step)
            at += size + size % 2
        if numbers[top] < 1 << step:
            break
        step += 1
    assert at // 2 < 1 << 20, 'dictionary too large for its 20-bit length'
    bits = [at // 2, 20]
    for end, edges in order:
        bits += [int(end), 1, len(edges), 5]
        for ch, child in edges:
            bits += [ch, 5, numbers[child], step]
        if (6 + len(edges) * (5 + step)) % 2:
            bits += [0, 1]
    bits += [step, 5, 0, step, numbers[top], step]
    ints, at = [0] * ((sum(bits[1::2]) + 31) // 32), 0
    for i in range(0, len(bits), 2):
        value = bits[i] << (at & 31)  # may run into the next int
        ints[at >> 5] |= value & 0xffffffff
        if value >> 32:
            ints[(at >> 5) + 1] |= value >> 32
        at += bits[i + 1]
    return [x - (1 << 32) if x >= 1 << 31 else x for x in ints]


def dictionaries():
    """Packages 0 (the main list), 1 (the words level 2 adds for the computer) and 2 (the words
    only people may play): 0 the trie; 1 and 2 the fields loadDictionary also reads, which the game
    does not use (all 0; 2 is a 1-bit wide field)."""
    for path in LISTS:
        if not os.path.exists(path):
            sys.exit('make_packages: %s is missing: apt-get install wamerican-small wamerican wamerican-large' % path)
    small, middle, large = (words(p) for p in LISTS)
    parts = [small, middle - small, large - middle - small]
    return [[{'t': 'token', 'v': trie(p)}, {'t': 'token', 'v': [0]}, {'t': 'token', 'v': [1]}] for p in parts]


def main(out):
    inputs = [__file__, os.path.join(HERE, 'tables.json'), os.path.join(HERE, 'scenes.json')] + LISTS
    first = os.path.join(out, NAME + '.0')
    if os.path.exists(first) and all(os.path.getmtime(p) < os.path.getmtime(first) for p in inputs if os.path.exists(p)):
        return
    specs = {i: {'values': v} for i, v in enumerate(dictionaries())}
    specs[3] = {'values': tables()}
    for spec in json.load(open(os.path.join(HERE, 'scenes.json')))['packages']:
        specs[spec['id']] = spec
    counts = {i: len(values_of(s)) for i, s in specs.items()}
    bodies = [Package(specs[i], counts).bytes() for i in range(COUNT)]
    offsets, at = [], 4 + 4 + 2 + 4 * COUNT
    for b in bodies:
        offsets.append(at)
        at += len(b)
    archive = integer(at) + integer(CHUNK) + short(COUNT) + b''.join(integer(o) for o in offsets) + b''.join(bodies)
    os.makedirs(out, exist_ok=True)
    for name in os.listdir(out):
        if re.fullmatch(NAME + r'\.\d+', name):
            os.remove(os.path.join(out, name))
    for k in range(0, len(archive), CHUNK):
        with open(os.path.join(out, '%s.%d' % (NAME, k // CHUNK)), 'wb') as f:
            f.write(archive[k:k + CHUNK])


if __name__ == '__main__':
    main(sys.argv[1])
