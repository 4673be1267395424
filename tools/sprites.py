#!/usr/bin/env python3
"""Patches the placeholder player sprite (/Spriteb entry 0, slot 10) so that code acting on a given frame finds it:
each weapon's own aim and shot animation (Fighter.weaponSprite) that has fewer frames than the base animation it
stands for takes the base animation's frames (with their boxes, where the shot starts). A second run changes nothing."""
import os, struct

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
# weapon animation -> the base animation whose frame numbers it is drawn with (aim 0/74, shot 43/75); 275 aims
# holding the human shield, by the same steps as 0
WEAPON_ANIMS = {252: 0, 254: 43, 258: 74, 259: 75, 262: 0, 264: 43, 266: 74, 267: 75, 275: 0}


def patch(sprite):
    """Returns the sprite bytes with the weapon animations lengthened (format: Sprite.load)."""
    p = 0

    def short():
        nonlocal p
        p += 2
        return struct.unpack(">h", sprite[p - 2:p])[0]

    def skip(size):
        nonlocal p
        n = short()
        p += n * size

    count, colours = short(), short()
    p += count * colours * 4
    skip(6)
    for _ in range(short()):
        skip(6)
        skip(8)
    head, anims = sprite[:p + 2], []
    for _ in range(short()):
        n = short()
        anims.append(sprite[p:p + n * 8])
        p += n * 8
    for a, base in WEAPON_ANIMS.items():
        if len(anims[a]) < len(anims[base]):
            anims[a] = anims[base]
    return head + b"".join(struct.pack(">h", len(a) // 8) + a for a in anims) + sprite[p:]


if __name__ == "__main__":
    index = open(os.path.join(RES, "Spriteb"), "rb").read()
    n = struct.unpack(">h", index[:2])[0]
    ends = list(struct.unpack(">%di" % n, index[2:2 + 4 * n]))
    data = open(os.path.join(RES, "Spriteb_0"), "rb").read()
    player = patch(data[:ends[0]])
    grow = len(player) - ends[0]
    with open(os.path.join(RES, "Spriteb_0"), "wb") as f:
        f.write(player + data[ends[0]:])
    with open(os.path.join(RES, "Spriteb"), "wb") as f:
        f.write(index[:2] + struct.pack(">%di" % n, *[e + grow for e in ends]) + index[2 + 4 * n:])
