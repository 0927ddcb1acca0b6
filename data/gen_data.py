#!/usr/bin/env python3
"""Writes the package resource (<base>0) in the layout the present readers take: the package
table that MapCell.createCatalog reads, then each package as ActionHandler.loadData reads it
(stage 3 counts, then objects through EntityTicker.readObject (tag 0, shared) and
MapCell.applyRecord). Run: python3 data/gen_data.py src/main/resources/data0
Each part of the game has its objects in its own function; packages() places them."""
import struct, sys

def count(n):                      # EntityTicker.readCount: 7 bits a byte, low group first
    out = bytearray()
    while True:
        b = n & 127
        n >>= 7
        out.append(b | (128 if n else 0))
        if not n:
            return bytes(out)

def i32(v): return struct.pack('>i', v)          # EntityTicker.readInt
def i16(v): return struct.pack('>h', v)          # EntityTicker.readBigEndianShort / readShort
def shorts(vals): return count(len(vals)) + b''.join(i16(v) for v in vals)   # tag 11

def header(x, y, w, h, flags=0):   # MapCell.readHeader: 4 ints and a flag byte
    return i32(x) + i32(y) + i32(w) + i32(h) + bytes([flags])

def top(kind, body):               # readObject(tag 0, shared): reference 1 (new), tag byte, kind
    return count(1) + bytes([0xFF]) + count(kind) + body

def rgb565(r, g, b): return (r >> 3) << 11 | (g >> 2) << 5 | (b >> 3)

def rect(x, y, w, h, colour):      # kind 108: header, RGB565 colour
    return top(108, header(x, y, w, h) + i16(colour - 65536 if colour > 32767 else colour))

def blank_font():                  # tag 43: tag 16 table (glyph records, metrics), tag 7 table
    glyph = [0] * 8                # one empty glyph record, id 0 (no text byte maps to it)
    metrics = [0, 0]               # line height, line gap
    table16 = shorts(glyph) + shorts(metrics)
    table7 = count(1) + shorts([]) + count(0)   # shared new; its shorts; no glyph bitmap (null)
    return table16 + table7

def label(x, y, w, h):             # kind 225: header, text (tag 12), font (tag 43),
    text = count(0)                # line count byte, letter spacing short, flag byte
    return top(225, header(x, y, w, h) + text + blank_font() + bytes([0]) + i16(0) + bytes([1]))

# --- sound ---
def sound_objects():
    """The sound package's top-level objects, indexed as MapCell.startPlayer's sound number:
    sounds 0..2 are absent (null, shared reference 0), sound 3 (AH.handleKey kind 172) is a
    kind-17 clip: readInt length + raw bytes (MapCell.applyRecord). The clip is a one-note
    standard MIDI file (format 0, C5 for a quarter at 96 ticks): MicroEmulator 2.0.4 plays
    audio/midi with a Player that goes REALIZED/PREFETCHED/STARTED; its WAV Player always
    reports state 0, so the game's 200/300 checks would never start a WAV."""
    track = bytes([0x00, 0x90, 72, 100, 0x60, 0x80, 72, 0, 0x00, 0xFF, 0x2F, 0x00])
    midi = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)
    # sounds 4 (the end of a match, ActionHandler.enterState 253) and 5, 6 (its results, 114):
    # absent too
    return [count(0), count(0), count(0), top(17, i32(len(midi)) + midi)] + [count(0)] * 3

# --- save ---
def save_objects():
    """The RMS record store names, in order (SceneState.takeStoreName): store 0 keeps the
    settings, store 1 the match in progress. Each is a top-level text object read by
    EntityTicker.readObject tag 12 (shared reference 1 (new), tag byte 12, count, bytes)."""
    def text(s):
        return count(1) + bytes([12]) + count(len(s)) + s.encode('ascii')
    return [text('settings'), text('match')]

# --- drawing ---
def stripped_png(width, height, rows, palette=None, alpha=None, keep=False):
    """An image record (tag -20 / -45, shared reference 1 = new): layout byte 1, flag 0 (a
    stripped PNG, MapCell.loadFrame): int length of the chunk bytes that follow, short palette
    entries, short tRNS length, bool keep bytes; IHDR data + CRC, [tRNS data + CRC], IDAT length,
    IDAT data + CRC; then the palette object (tag 3: a kind-17 byte block, 3 bytes an entry),
    written into the PLTE gap by EntityTicker.decodeImage. rows: bytes of each scanline (filter
    byte 0 is added): palette indices when palette is given, else RGBA."""
    import zlib
    def crc(kind, body): return struct.pack('>I', zlib.crc32(kind + body) & 0xFFFFFFFF)
    ihdr = struct.pack('>IIBBBBB', width, height, 8, 3 if palette else 6, 0, 0, 0)
    idat = zlib.compress(b''.join(b'\0' + bytes(r) for r in rows))
    chunks = ihdr + crc(b'IHDR', ihdr)
    if alpha:
        chunks += bytes(alpha) + crc(b'tRNS', bytes(alpha))
    chunks += struct.pack('>I', len(idat)) + idat + crc(b'IDAT', idat)
    pal = bytes(palette or [])
    return (count(1) + bytes([1, 0]) + i32(len(chunks)) + i16(len(pal) // 3) + i16(len(alpha or []))
            + bytes([1 if keep else 0]) + chunks + count(17) + i32(len(pal)) + pal)

def glyph_box():                   # 6 x 10 paletted box outline: index 1 white, 0 transparent
    rows = [[1] * 6] + [[1, 0, 0, 0, 0, 1] for _ in range(8)] + [[1] * 6]
    return stripped_png(6, 10, rows, palette=[0, 0, 0, 255, 255, 255], alpha=[0])

def box_font():
    """Tag 43 font: glyph table (tag 16: records of 8 shorts: source x, y, width, height, x and
    y offset, advance, id; then line height and line gap) and the shared tag 7 data table with
    the glyph bitmap. Blank (id 32) and the digits 0-9 (48-57); every digit shows the same box."""
    records = [0, 0, 0, 0, 0, 0, 4, 32]
    for code in range(48, 58):
        records += [0, 0, 6, 10, 0, 0, 8, code]
    return shorts(records) + shorts([12, 2]) + count(1) + shorts([]) + glyph_box()

def text_label(x, y, w, h, text):  # kind 225 with wrap (flag bit 0), box font, no line limit
    body = count(len(text)) + text.encode('ascii')
    return top(225, header(x, y, w, h, 1) + body + box_font() + bytes([0]) + i16(0) + bytes([1]))

def checker(size, a, b):           # RGBA checker of 4-pixel squares, colours a and b (r, g, b)
    return [[c for col in range(size) for c in (a if (row // 4 + col // 4) % 2 == 0 else b) + (255,)]
            for row in range(size)]

def bitmap(x, y, w, h, image):     # kind 66 (SceneState.loadFlags): header, image, flag byte
    return top(66, header(x, y, w, h) + image + bytes([2, 255]))   # bit 1: tiled; alpha 255

def tile(x, y, w, h, frames, image, frame):
    """Kind 73: header, no own image (shared reference 0), flag byte, alpha; then the frame set
    (tag -45: layout 0, tag 8 frame records of 8 shorts: source x, y, width, height, x and y
    offset, full width and height; the source image) and the frame shown (int)."""
    frameset = count(1) + bytes([0]) + shorts(frames) + image
    return top(73, header(x, y, w, h) + count(0) + bytes([0, 255]) + frameset + i32(frame))

def f32(*values): return b''.join(struct.pack('>f', v) for v in values)   # CollisionBody.readFloatFixed

def match_view(x=0, y=0, w=240, h=320):
    """Kind 82 3D view (MapCell.applyRecord 82): header; camera position (kind 58 vector) and
    rotation (w, x, y, z); the scene tree (tag -21, shared): an empty group (kind 107: two flags
    and its kind-60 child list: int, flag, counter, count 0), a blank placeholder model; two
    counters; the view's vector record (refs[3]); two counters."""
    scene = count(1) + count(107) + bytes([1, 1]) + i32(0) + bytes([0]) + f32(0) + i32(0)
    return top(82, header(x, y, w, h) + f32(0, 1.5, 3) + f32(1, 0, 0, 0) + scene + f32(0, 0)
               + f32(0, 0, 0) + f32(0, 0))

def drawing_objects():
    """Widgets of the first screen that show the drawing paths: a wrapped label of digits in the
    box font, a tiled bitmap and a tile that shows frame 1 of a two-frame image."""
    return [
        text_label(16, 196, 208, 40, '0123456789 0123456789 0123456789'),
        bitmap(16, 248, 96, 48, stripped_png(16, 16, checker(16, (224, 192, 64), (64, 64, 64)))),
        tile(128, 248, 32, 32, [0, 0, 16, 16, 0, 0, 16, 16, 16, 0, 16, 16, 8, 8, 16, 16],
             stripped_png(32, 16, [a + b for a, b in zip(checker(16, (255, 0, 0), (0, 0, 255)),
                                                        checker(16, (0, 255, 0), (255, 255, 255)))]), 1),
    ]

# --- menus ---
def item(command, x, y, w, h, colour):
    """Kind 67 menu item (MapCell.applyRecord 67): id int, its look (tag -46 object read shared:
    reference 1 (new), then the kind, as a top-level object without the tag byte), flags
    selected / shorts[3] / pressed, byte shorts[5] and the command byte shorts[4] that the page
    sends through ActionHandler.handleKey when the item is pressed."""
    look = count(1) + count(108) + header(x, y, w, h) + i16(colour - 65536 if colour > 32767 else colour)
    return top(67, i32(0) + look + bytes([0, 0, 0, 0, command & 0xFF]))

def page(background, items, rows=0):
    """A menu page package: object 0 is the background, object 1 the focus bar that
    EntityTicker.focusItem moves under the focused item, object 2 the title label, then the
    items, one under the other; with rows, in columns of that many rows (the focus goes from
    item to item in their order, EntityTicker.moveFocus). items: list of (command, colour)."""
    objects = [rect(0, 0, 240, 320, background), rect(0, 0, 0, 0, rgb565(255, 255, 255)),
               label(8, 16, 224, 16)]
    for n, (command, colour) in enumerate(items):
        if rows:
            objects.append(item(command, 4 + 59 * (n // rows), 48 + 19 * (n % rows), 54, 16, colour))
        else:
            objects.append(item(command, 24, 48 + 36 * n, 192, 28, colour))
    return objects

BACK = -97                         # command a page's back key posts (CollisionBody.configure)
# the commands of ActionHandler.createForCommand and MapCell.createAction that nothing else sends
# (not posted by MapCell.executeCommand, no dialog's button), in command order: the page of -6
# has an item for each after its back item
SCREENS = [-77, -76, -75, -74, -73, -72, -67, -51, -50, -44, -43, -42, -26, -17, -16, -15, -14,
           -13, -12, -11, -9, -7, -5, -4, -3]
# the command switch's cases (MapCell.executeCommand) that neither a case nor a screen's kind
# sends, after them on the page of -6: the modes -40, -41, 1 and 2; the levels 3 to 17; 25, the
# first player's roster slot; the resets -65; -48, -49 and -30; 21 and 22, the type of the command
# target's front entry; 27
COMMANDS = [-40, -41, 1, 2] + list(range(3, 18)) + [25, -65, -48, -49, -30, 21, 22, 27]
def menu_packages():
    """Packages of the menu pages, by package number (the package part of the packed ids that
    ActionHandler.createForCommand gives SceneState.setupView)."""
    return {
        # first screen: command -8 starts a match (gameplay scope, kind 126), -6 opens page 101
        # and -66 opens the settings page (kind 172)
        0: page(rgb565(16, 32, 64), [(-8, rgb565(48, 160, 96)), (-6, rgb565(48, 96, 160)),
                                     (-66, rgb565(160, 48, 48))]),
        24: page(rgb565(64, 32, 16), [(BACK, rgb565(160, 96, 48))]          # page of command -6
                 + [(c, rgb565(48, 96, 160)) for c in SCREENS]
                 + [(c, rgb565(96, 96, 160)) for c in COMMANDS], 14),
        31: page(rgb565(0, 64, 0), []),     # page of command -8 (no item: the match takes the keys)
        26: settings_page(),                                            # page of -66 / -10
    }

def choice(commands):
    """Kind 235 choice (MapCell.applyRecord 235, ActionHandler.loadState): id int, two arrows
    (tag 35) and a tag-4 object (none here), two flags, entry count and capacity, the entries
    (kind-67 items read as tag -46, no look, command byte shorts[4]), then the flag index (-1:
    none) and two flags. Its selected entry (ints[2]) holds the command byte that
    SceneState.readByteAt reads."""
    entries = b''.join(count(1) + count(67) + i32(0) + count(0) + bytes([0, 0, 0, 0, c & 0xFF])
                       for c in commands)
    n = len(commands)
    return top(235, i32(0) + count(0) * 3 + bytes([0, 0]) + i32(n) + i32(n) + entries
               + i32(-1) + bytes([0, 0]))

def settings_page():
    """Page of commands -66 / -10 (kind 172, ActionHandler.handleKey case 172): its first item
    sends -82, which the page replaces by the byte of object 4's selected entry: -83, sound on
    (then sound 3 plays); its second item sends -92, replaced by object 5's: -93, which vibrates
    the phone (MapCell.vibrate)."""
    return (page(rgb565(32, 32, 32), [(-82, rgb565(160, 48, 48))]) + [choice([-83]), choice([-93])]
            + [item(-92, 24, 84, 192, 28, rgb565(48, 96, 160))])

# --- properties ---
def string_tables():
    """The string tables of the languages (SceneState.loadStrings), by package number: from
    SceneState.STRINGS_PACKAGE (48) one package for each language of SceneState.languages
    (codes 4, 5, 6, 8, 9), then the default language (2). Each holds the 49 top-level texts
    (tag 12) that a label like SceneState.buildLabel's takes by number (0 to 48)."""
    def text(s): return count(1) + bytes([12]) + count(len(s)) + s.encode('ascii')
    # placeholders that the box font shows: each text is the language's code, 23 (the status
    # line's gap after the player's name) a blank
    return {48 + n: [text(' ' if i == 23 else str(code)) for i in range(49)]
            for n, code in enumerate([4, 5, 6, 8, 9, 2])}

STORE = -20                        # buy command: dialog 168, whose confirm is -22 (MapCell.createAction)
def store_item():
    """The first screen's store item (command -20), under the other items."""
    return [item(STORE, 24, 48 + 36 * 3, 192, 28, rgb565(160, 128, 32))]

def dialog_page():
    """Package 28: the two-button dialog of the packed id 1835064 (kinds 168 and 92,
    ActionHandler.setDimensions). Its items' commands are placeholders (0): the shown dialog
    gives the first its ints[11] (confirm) and the second its ints[9] (back), MapCell.fillDialog."""
    return page(rgb565(32, 32, 32), [(0, rgb565(48, 160, 96)), (0, rgb565(160, 96, 48))])

# --- rules ---
def match_labels():
    """Labels of the match page after its title (ActionHandler.startMatch): the two players'
    names, then the status line that SceneState.buildLabel writes at each shot set-up."""
    return [text_label(8, 8, 24, 12, '1'), text_label(208, 8, 24, 12, '2'), text_label(8, 296, 224, 12, '')]

def match_messages():
    """The match's message texts (package 40, ActionHandler.showText: MapCell.getChildWithFlag of
    the packed id 0x8028004C, then object number token as a text): tokens 0 to 3 (the states post
    2 and 3); blank placeholders."""
    blank = count(1) + bytes([12]) + count(0)
    return [blank] * 4

# --- the computer's shot ---
def shot_rules():
    """The computer's shot rules (package 43, SceneState.newMatch; MapCell.computeWeight reads
    them): two kind-3 int tables (readInt count, then big-endian ints). Object 0: the outputs of
    the 27 rules, index i*9+j*3+k, where i is the band of the angle at the ball (180, 135, 90
    degrees) and j, k those of the cue-to-ball and ball-to-pocket distances (0, 80, 160 cm): 25,
    50, 75 or 100, one step up for every two of i + j + k. A low output makes a high weight.
    Object 1: the curve that SceneState.interpolateFraction reads, 400 16.16 values for the
    ratios 0 to 3.99: a straight ramp from 0.5 to 1.0, which the reader mirrors for negative
    ratios."""
    def ints(values):
        return top(3, i32(len(values)) + b''.join(i32(v) for v in values))
    outputs = [25 * (1 + (i + j + k) // 2) for i in range(3) for j in range(3) for k in range(3)]
    return [ints(outputs), ints([32768 + 32768 * m // 400 for m in range(400)])]

# --- codes ---
def settings_and_codes():
    """Package 3 (SceneState.SETTINGS_PACKAGE): the settings record's (kind 203) own product list,
    object 0, a comma list of the game's product ids that MapCell.checkProducts compares with the
    device's, and object 1, its on-flag (tag 11: the record's value). Package 4
    (SceneState.CODES_PACKAGE): the typed digit codes, object i the code at place i of the hub's
    table (refs[3]), or none: tag 11 shorts of its kind, its count of free digits, then its keys
    (7 to 16 for the digits 0 to 9). Kind 97 at 14 sets the checked value, at 15 and 16 the
    settings' ints[0] and ints[1]."""
    text = count(1) + bytes([12]) + count(1) + b'1'
    def code(kind, digits, free=0):
        return count(1) + bytes([11]) + shorts([kind, free] + [7 + int(d) for d in digits])
    codes = [code(245, '2450'), code(199, '1990'), code(81, '8100'), code(35, '3500', 1),
             code(62, '6200'), code(163, '1630', 1)] + [count(0)] * 8
    codes += [code(97, '9714', 1), code(97, '9715', 1), code(97, '9716', 1)]
    return {3: [text, count(1) + bytes([11]) + shorts([1])], 4: codes}

# --- widgets ---
WIDGETS = -52                      # command of the widget page (kind 104, package 34)
def widget_item():
    """The first screen's fifth item: the widget page."""
    return [item(WIDGETS, 24, 48 + 36 * 4, 192, 28, rgb565(96, 48, 160))]

def edit_field(length):
    """Kind 30 edit field (MapCell.applyRecord 30): id int, the caret (tag -46, a filled
    rectangle), the label that shows the text (tag 13: a record read without its tag byte, at the
    field's origin; height 0, as MapCell.setEnabled, which the page's activation runs on the
    field, rebuilds its refs[7] as a 3D node otherwise), the text's length short, three flags."""
    caret = count(1) + count(108) + header(0, 0, 2, 10) + i16(rgb565(255, 255, 255) - 65536)
    text = count(1) + text_label(0, 0, 240, 0, '')[2:]
    return top(30, i32(0) + caret + text + i16(length) + bytes([0, 0, 0]))

def widget_pages():
    """Package 34, the page of command -52 (kind 104): its back item, then an edit field that
    takes the digits typed while it has the focus."""
    return {34: page(rgb565(32, 48, 32), [(BACK, rgb565(160, 96, 48))]) + [edit_field(16)]}

# --- screens ---
def screen_pages():
    """The pages of the screens that ActionHandler.createForCommand and MapCell.createAction build
    (SceneState.setupView, CollisionBody.setupWindow / configure, SceneState.initEffect), by
    package: each a back item, and what the handleKey case of its kind reads. Package 25: -7
    (kind 160) and -11 (53); 27: the windows (kind 201) and -9 (26); 29: -42 to -45 (180); 30:
    -46 (240); 32: -53 and -78 (21); 33: -50 (195), whose item sends 0 (the key that restores
    its texture); 35: -51 (77); 36: -3 and -4 (33), whose item sends -127, a code of -128 to -114
    that no handler takes, which the page keeps (h); 37: -17 and -15 (43), whose objects 5 and 6
    hold the key bytes (shorts[4]) it compares a key with: blank here (0), since the selection
    that those keys copy (its refs[18], refs[19]) is built by nothing."""
    def plain(background, *commands):
        return page(background, [(BACK, rgb565(160, 96, 48))] + [(c, rgb565(48, 96, 160)) for c in commands])
    pages = {p: plain(rgb565(32, 16 + 4 * p, 48)) for p in (25, 27, 29, 30, 32, 35)}
    pages[33] = plain(rgb565(48, 16, 48), 0)
    pages[36] = plain(rgb565(16, 48, 48), -127)
    pages[37] = plain(rgb565(48, 48, 16)) + [rect(0, 0, 0, 0, 0)] * 3
    return pages

# --- the resource ---------------------------------------------------------------------------
def packages():
    """All packages by number."""
    packs = menu_packages()
    packs[0] = packs[0] + drawing_objects()
    packs[31] = packs[31] + [match_view()] + match_labels()   # its 3D view (kind 82), labels
    packs[1] = sound_objects()
    packs[2] = save_objects()      # SceneState.STORE_NAMES_PACKAGE
    packs.update(string_tables())  # SceneState.STRINGS_PACKAGE and on
    packs[0] = packs[0] + store_item()   # after the other items: 4th item, command -20
    packs[28] = dialog_page()      # dialogs 168 / 92 (packed id 1835064)
    packs[40] = match_messages()   # ActionHandler.showText
    packs[43] = shot_rules()       # SceneState.SHOT_RULES_PACKAGE
    packs.update(settings_and_codes())   # SceneState.SETTINGS_PACKAGE, CODES_PACKAGE
    packs[0] = packs[0] + widget_item()   # 5th item, command -52
    packs.update(widget_pages())
    packs.update(screen_pages())
    return packs

def package(objects):              # ActionHandler.loadData: skip count, object count, extra count
    return count(0) + count(len(objects)) + count(0) + b''.join(objects)

def resource(packs):
    """The package table (MapCell.createCatalog: count, then each package's offset as an int
    from the start of the resource), then the packages. A number without objects gets an empty
    package."""
    n = max(packs) + 1
    bodies = [package(packs.get(p, [])) for p in range(n)]
    offset = len(count(n)) + 4 * n
    table = count(n)
    for body in bodies:
        table += i32(offset)
        offset += len(body)
    return table + b''.join(bodies)

data = resource(packages())
out = sys.argv[1]
with open(out, 'wb') as f:
    f.write(data)
print(out, len(data))
