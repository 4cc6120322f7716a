/*
 * Plays sounds through the Mobile Media API from twenty slots whose bytes come from two resource
 * files. loadSounds must run before play, because it allocates soundData and players and detects
 * each slot's format; /sound1.bin fills slots 18 and 19, and /sound.bin fills slots 0 to 17. Other
 * code posts an index with request or sets pendingStop, and run polls both every 500 ms, calling
 * play or stopCurrent. play splits slots by soundTypes[slot][1]: pooled sounds live in players,
 * while tracks use currentPlayer, whose slot is mirrored in GameCanvas.playingTrack.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameThread extends Thread implements PlayerListener {
  private static int currentIndex = -1;
  /**
   * Per-slot switch for 20 slots. loadSounds turns it off for one-byte entries, and run and play
   * skip disabled slots.
   */
  private static boolean[] enabled = {true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true};
  /**
   * markFlag sets a slot's flag when a player event arrives for the playing track; invertFlags
   * resets each flag to the opposite of enabled.
   */
  private static boolean[] flags = {false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
  /**
   * Index [slot][0] is the format, set by loadSounds: 0 MIDI, 1 WAV, 2 AMR. Index [slot][1] is 0
   * for tracks played through currentPlayer and 1 for sounds kept in players.
   */
  private static int[][] soundTypes = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 0}, {0, 1}};
  /**
   * Slots read from /sound1.bin. identityIndices below lists slots 0 to 17, read from /sound.bin.
   */
  private static byte[] menuIndices = {18, 19};
  private static byte[] identityIndices = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
  /**
   * Holds a single pending play request, or -1 when none is waiting.
   */
  static int requested = -1;
  static int pendingStop = -1;
  private static ByteArrayInputStream buffer = null;
  private static Player[] players;
  private static byte[][] soundData;
  /**
   * Progress marker updated through play and stopCurrent; play prints it when a track fails to
   * start.
   */
  private static int stage = 0;
  public static int mode = 0;
  public static int minVolume = 70;
  public static int maxVolume = 90;
  /**
   * Clearing this ends run's loop after its current sleep.
   */
  public static boolean running = true;
  /**
   * Each file loads once. Later loadSounds calls for the same file only stop the current track.
   */
  private static boolean firstLoaded = false;
  private static boolean secondLoaded = false;
  /**
   * The track player started by play; stopCurrent removes its listener, closes it and clears it.
   */
  private Player currentPlayer;

  public final void playerUpdate(Player player, String event, Object eventData) {
    try {
      // Every event marks the flag of whichever track GameCanvas records as playing.
      markFlag(GameCanvas.playingTrack);
      // End of media or an error tears the track down at once. STOPPED does the same between stage
      // markers, and any exception is swallowed.
      if(event == PlayerListener.END_OF_MEDIA || event.equals(PlayerListener.ERROR)) {
        stopCurrent();
        return;
      }
      if(event.equals(PlayerListener.STOPPED)) {
        stage = 100;
        stopCurrent();
        stage = 110;
      }
      return;
    } catch(Exception ex) {
      return;
    }
  }

  public static void request(int soundIndex) {
    // The first request wins: later ones are dropped until run consumes it and resets the value to
    // -1.
    if(requested != -1) return;
    requested = soundIndex;
  }

  /**
   * Polls every 500 ms. A pending stop takes precedence over a pending play, and a request for a
   * disabled slot is dropped.
   */
  public final synchronized void run() {
    while(running) {
      try {
        if(pendingStop != -1) {
          stopCurrent();
          // Copies the track index after stopCurrent. Because stopCurrent sets playingTrack to -1
          // when it tears a player down, this normally clears the pending stop.
          pendingStop = GameCanvas.playingTrack;
        } else if(requested != -1) {
          if(enabled[requested]) {
            play(requested);
            requested = -1;
          } else {
            requested = -1;
          }
        }
      } catch(Exception ex) {
        ex.printStackTrace();
      }
      try {
        // The sleep runs whether or not the step above threw, which keeps the 500 ms poll
        // interval.
        GameCanvas.sleep(500);
      } catch(Exception ignored) {
      }
    }
  }

  public final void loadSounds(int i) {
    if(i == -2) {
      if(firstLoaded) {
        stopCurrent();
        return;
      }
      firstLoaded = true;
    } else {
      if(secondLoaded) {
        stopCurrent();
        return;
      }
      secondLoaded = true;
    }
    buffer = null;
    DataInputStream stream = null;
    try {
      int lastOffset = 0;
      String path;
      byte[] indices;
      int startIndex;
      int length;
      int headerCount;
      // Any i other than -2 loads /sound.bin slots from i up to 17, so an i of 18 or more reads
      // the header but loads no slot.
      if(i == -2) {
        path = "/sound1.bin";
        indices = menuIndices;
        startIndex = 0;
        length = indices.length;
        headerCount = 2;
      } else {
        path = "/sound.bin";
        indices = identityIndices;
        startIndex = i;
        length = indices.length;
        headerCount = 18;
      }
      GameCanvas.openFile(path);
      stream = GameCanvas.resourceStream;
      // Skips the leading unsigned short, then reads headerCount end offsets. offsets[0], and
      // offsets[18] for /sound1.bin, stay 0, so each file's first slot starts at the beginning of
      // the data.
      stream.readUnsignedShort();
      int[] offsets = new int[21];
      offsets[0] = 0;
      for(int j = 1; j < headerCount + 1; j++) {
        // For /sound1.bin the two offsets land in entries 19 and 20, which slots 18 and 19 use as
        // their ranges 0..[19] and [19]..[20].
        offsets[j + (i == -2 ? 18 : 0)] = stream.readUnsignedShort();
      }
      if(soundData == null) {
        soundData = new byte[20][];
      }
      if(players == null) {
        players = new Player[20];
      } else {
        // On a later load, the current track is stopped and forgotten before slots are replaced.
        stopCurrent();
        currentPlayer = null;
      }
      for(int j = startIndex; j < length; j++) {
        byte id = indices[j];
        // An existing pool player for a slot is closed before that slot's data is replaced.
        if(players[id] != null) {
          players[id].close();
          players[id] = null;
        }
        // Offsets are relative to the data after the header. Skipping from lastOffset works
        // because slots are read in increasing order, so the skip is 0 between neighbouring slots.
        stream.skip(offsets[id] - lastOffset);
        int size;
        // offsets are 16-bit, so a non-positive difference means the offset wrapped around
        if((size = offsets[id + 1] - offsets[id]) <= 0) {
          // Example: a start offset of 65000 and an end of 500 give 500 - 65000 = -64500, plus
          // 65536 = 1036 bytes.
          size += 65535;
          size++;
        }
        byte[] data = new byte[size];
        stream.readFully(data);
        lastOffset = offsets[id + 1];
        // Entries of at most one byte disable the slot, and disabled slots store no data.
        if(size <= 1) {
          enabled[id] = false;
        }
        if(enabled[id]) {
          // "RIFF" header marks WAV data, "#!AMR" marks AMR data, anything else is MIDI
          if(data[0] == 82 && data[1] == 73 && data[2] == 70 && data[3] == 70) {
            soundTypes[id][0] = 1;
          } else if(data[0] == 35 && data[1] == 33 && data[2] == 65 && data[3] == 77 && data[4] == 82) {
            soundTypes[id][0] = 2;
          }
          soundData[id] = data;
        }
      }
      try {
        buffer.close();
      } catch(Exception ignored) {
      }
      buffer = null;
      stream = null;
      GameCanvas.closeFile();
    } catch(Exception ex) {
      try {
        if(buffer != null) {
          buffer.close();
        }
        if(stream != null) {
          stream.close();
        }
      } catch(Exception ex2) {
        buffer = null;
      }
    }
    // Runs after both a successful load and a failed one.
    GameCanvas.collectGarbage();
  }

  /**
   * Stops the first started pooled MIDI slot and reports whether it found one; play calls it
   * before starting a track.
   */
  private static boolean stopPooledMidi() {
    for(int i = 0; i < players.length; i++) {
      if(soundTypes[i][1] == 1 && soundTypes[i][0] == 0 && players[i] != null && players[i].getState() == Player.STARTED) {
        stopPlayer(i);
        return true;
      }
    }
    return false;
  }

  /**
   * Slots 11 and 12 play as slot 10. Tracks play only while GameCanvas.musicVolume is not
   * 0, pooled sounds only while GameCanvas.soundEnabled is set.
   */
  public final void play(int i) {
    int index = i;
    if(index == 12 || index == 11) {
      index = 10;
    }
    if(enabled[index] && (soundTypes[index][1] == 1 ? GameCanvas.soundEnabled : GameCanvas.musicVolume != 0)) {
      if(soundTypes[index][1] == 1) {
        // Scans for any started pooled sound. found is 1 if one is playing, and in that case play
        // returns without interrupting it.
        int j = 0;
        int found;
        while(true) {
          if(j >= players.length) {
            found = 0;
            break;
          }
          if(soundTypes[j][1] == 1 && players[j] != null && players[j].getState() == Player.STARTED) {
            found = 1;
            break;
          }
          j++;
        }
        if(found == 0 && (index != currentIndex || players[index] == null || players[index].getState() != Player.STARTED)) {
          // stopPlayer ignores -1 and clears currentIndex before the new slot starts.
          stopPlayer(currentIndex);
          // A pooled MIDI sound is dropped while a track is playing, whereas WAV and AMR sounds
          // play over the track.
          if(soundTypes[index][0] == 0 && isPlaying()) {
            return;
          }
          // Pooled players are created on first use and reused afterwards, unless they closed
          // themselves at the end of their media.
          if(players[index] == null || players[index].getState() == Player.CLOSED) {
            buffer = null;
            buffer = new ByteArrayInputStream(soundData[index]);
            try {
              if(soundTypes[index][0] == 1) {
                players[index] = Manager.createPlayer(buffer, "audio/x-wav");
              } else if(soundTypes[index][0] == 2) {
                players[index] = Manager.createPlayer(buffer, "audio/amr");
              } else {
                players[index] = Manager.createPlayer(buffer, "audio/midi");
              }
            } catch(Exception ignored) {
            }
          }
          try {
            // A reused player is rewound to the start; realize and prefetch return at once for a
            // player already in those states.
            if(players[index].getState() != Player.UNREALIZED && players[index].getState() != Player.CLOSED) {
              players[index].setMediaTime(0L);
            }
            players[index].realize();
            players[index].prefetch();
            players[index].start();
          } catch(Exception ex) {
            ex.printStackTrace();
          }
          currentIndex = index;
          return;
        }
        return;
      }
      // Track path: any pooled MIDI sound is stopped before the track starts.
      stopPooledMidi();
      // A track that is already playing is not restarted. While a track 0 to 6 is running,
      // requests for slots above 6 are ignored.
      if(index != GameCanvas.playingTrack || currentPlayer == null || currentPlayer.getState() != Player.STARTED) {
        if(GameCanvas.playingTrack >= 0 && GameCanvas.playingTrack <= 6) {
          if(currentPlayer != null && currentPlayer.getState() == Player.STARTED && index > 6) {
            return;
          }
        }
        try {
          stage = 0;
          stopCurrent();
          stage = 1;
          stage = 2;
          // On this path soundTypes[index][1] is 0, so track slots are created as MIDI whatever
          // format loadSounds detected.
          if(soundTypes[index][1] == 0) {
            buffer = new ByteArrayInputStream(soundData[index]);
            try {
              currentPlayer = Manager.createPlayer(buffer, "audio/midi");
            } catch(Exception ex) {
              ex.printStackTrace();
              try {
                buffer.close();
              } catch(Exception ex2) {
              }
              buffer = null;
              stopCurrent();
              currentPlayer = null;
            }
            // A freshly created player is UNREALIZED, and any other state makes play discard it.
            if(currentPlayer.getState() != Player.UNREALIZED) {
              try {
                buffer.close();
              } catch(Exception ignored) {
              }
              buffer = null;
              stopCurrent();
              currentPlayer = null;
              return;
            }
            try {
              currentPlayer.realize();
              currentPlayer.prefetch();
            } catch(Exception ex) {
              ex.printStackTrace();
              try {
                buffer.close();
              } catch(Exception ex2) {
              }
              buffer = null;
              stopCurrent();
              currentPlayer = null;
              return;
            }
          } else if(soundTypes[index][1] == 1) {
            buffer = null;
            buffer = new ByteArrayInputStream(soundData[index]);
            try {
              if(soundTypes[index][0] == 1) {
                currentPlayer = Manager.createPlayer(buffer, "audio/x-wav");
              } else if(soundTypes[index][0] == 2) {
                currentPlayer = Manager.createPlayer(buffer, "audio/amr");
              } else {
                currentPlayer = Manager.createPlayer(buffer, "audio/midi");
              }
            } catch(Exception ex) {
              try {
                buffer.close();
              } catch(Exception ex2) {
              }
              buffer = null;
              stopCurrent();
              currentPlayer = null;
            }
            if(currentPlayer.getState() != Player.UNREALIZED) {
              try {
                buffer.close();
              } catch(Exception ignored) {
              }
              buffer = null;
              stopCurrent();
              currentPlayer = null;
              return;
            }
            try {
              currentPlayer.realize();
              currentPlayer.prefetch();
            } catch(Exception ex) {
              try {
                buffer.close();
              } catch(Exception ex2) {
              }
              buffer = null;
              stopCurrent();
              currentPlayer = null;
              return;
            }
          } else {
            currentPlayer = players[index];
          }
          try {
            buffer.close();
          } catch(Exception ignored) {
          }
          buffer = null;
          stage = 3;
          if(currentPlayer != null) {
            if(soundTypes[index][1] == 0) {
              // Only tracks get this listener, so playerUpdate reacts to track events and
              // stopCurrent removes the listener again.
              currentPlayer.addPlayerListener(this);
            }
            stage = 10;
            stage = 11;
            System.currentTimeMillis();
            currentPlayer.start();
            stage = 12;
            // playingTrack is set only after start returns; stopCurrent uses it to look up the
            // track's type.
            GameCanvas.playingTrack = index;
          }
        } catch(Exception ex) {
          ex.printStackTrace();
          stopCurrent();
          System.out.println(new StringBuffer().append("ss = ").append(stage).toString());
          return;
        }
      }
    }
  }

  /**
   * Slots 9, 10, 11, 14 and 19 keep their player after stopping so it can be reused. Other slots
   * are deallocated, closed unless they closed themselves, and dropped, so play recreates them.
   */
  public static void stopPlayer(int i) {
    // -1 means no pooled slot is active.
    if(i < 0) return;
    currentIndex = -1;
    try {
      if(players[i] != null && players[i].getState() == Player.STARTED) {
        players[i].stop();
      }
      if(i == 9 || i == 10 || i == 11 || i == 19 || i == 14) return;
      if(players[i].getState() == Player.PREFETCHED) {
        players[i].deallocate();
      }
      if(players[i].getState() != Player.CLOSED) {
        players[i].close();
      }
      players[i] = null;
    } catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  public final void stopCurrent() {
    int trackSlot;
    // Cancels a pending request for the track being stopped, so run does not restart it.
    if((trackSlot = GameCanvas.playingTrack) == requested) {
      requested = -1;
    }
    stage = 101;
    // Only when a track slot is recorded and a player exists: remove the listener for tracks,
    // stop, deallocate if prefetched, close, and reset playingTrack to -1.
    if(trackSlot >= 0 && currentPlayer != null) {
      stage = 102;
      if(soundTypes[trackSlot][1] == 0) {
        try {
          currentPlayer.removePlayerListener(this);
        } catch(Exception ex) {
          ex.printStackTrace();
        }
      }
      stage = 103;
      try {
        if(currentPlayer.getState() == Player.STARTED) {
          currentPlayer.stop();
          stage = 104;
        }
      } catch(Exception ex) {
        ex.printStackTrace();
      }
      try {
        if(currentPlayer.getState() == Player.PREFETCHED) {
          currentPlayer.deallocate();
        }
        currentPlayer.close();
      } catch(Exception ex) {
        ex.printStackTrace();
      }
      stage = 105;
      System.currentTimeMillis();
      currentPlayer = null;
      buffer = null;
      GameCanvas.playingTrack = -1;
      return;
    }
  }

  public static boolean isLooping(int i) {
    // Slot 0 and negative indices return false, even though slot 0 is of track type.
    if(i <= 0) return false;
    if(soundTypes[i][1] == 0) {
      return true;
    } else {
      return false;
    }
  }

  public final boolean isPlaying() {
    // Reflects only the track player; pooled sounds in players are not counted.
    if(currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
      return true;
    } else {
      return false;
    }
  }

  public static void invertFlags() {
    for(int i = 0; i < flags.length; i++) {
      flags[i] = !enabled[i];
    }
  }

  public static void markFlag(int i) {
    // markFlag ignores out-of-range indices, and getFlag reads them as false.
    if(i >= 0 && i < flags.length) {
      flags[i] = true;
      return;
    }
  }

  public static boolean getFlag(int i) {
    if(i >= 0 && i < flags.length) {
      return flags[i];
    } else {
      return false;
    }
  }
}
