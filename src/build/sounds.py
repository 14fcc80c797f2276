#!/usr/bin/env python3
"""Plainest valid MIDI files for SoundManager (format 0, one track, one note each).

SoundManager.loadTrack(n) asks for "/<n>.mp3" ("/mm.mid" for track 11, the menu theme) and
loadPlayer tries .mp3, .wav, .amr and finally .mid; MicroEmulator 2.0.4 plays only "audio/midi"
(MidiAudioPlayer, javax.sound.midi), so every sound is a .mid:
  mm.mid      menu theme (track 11 = GameCanvas2.menuTrack, played 3 times)
  1.mid-6.mid weapon shots (GameCanvas.firePlayerWeapon -> playShotSound(weapon) -> requestTrack)
Usage, from the repository root: python3 src/build/sounds.py [resource dir]   (default: src/main/resources)
"""
import os
import struct
import sys

TICKS = 96  # per quarter note; no tempo event, so the default 120 bpm: 96 ticks = 500 ms


def vlq(n):
    out = [n & 0x7F]
    while n > 0x7F:
        n >>= 7
        out.insert(0, 0x80 | (n & 0x7F))
    return bytes(out)


def midi(note, ticks, program=0):
    """One note on channel 0 with the given General MIDI program, then End of Track."""
    events = (b"\x00\xC0" + bytes([program])           # program change
              + b"\x00\x90" + bytes([note, 100])         # note on
              + vlq(ticks) + b"\x80" + bytes([note, 0])  # note off
              + b"\x00\xFF\x2F\x00")                     # end of track (ends the player's loop)
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, TICKS)
            + b"MTrk" + struct.pack(">I", len(events)) + events)


# name -> (note, length in ticks, program): a short low note per weapon, a longer one for the theme
SOUNDS = {"mm": (60, 192, 0)}
SOUNDS.update({str(w): (40 + 4 * w, 24, 127) for w in range(1, 7)})   # 127: gunshot, 125 ms


def main(out="src/main/resources"):
    for name, (note, ticks, program) in sorted(SOUNDS.items()):
        path = os.path.join(out, name + ".mid")
        with open(path, "wb") as f:
            f.write(midi(note, ticks, program))


if __name__ == "__main__":
    main(*sys.argv[1:])
