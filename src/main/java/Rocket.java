/**
 * Animated sprite sequence that slides in, holds for a while and slides out
 */

public final class Rocket
{
   /**
    * Six animation frames, each with nine parts. Each part is {index into Assets.frames, x offset,
    * y offset}. The part using frame 95 is centred by subtracting half its width and half its
    * height. Because this initializer reads Assets.frames, those frames must be loaded before
    * Rocket is first used.
    */
   private static final int[][][] keyframes =
   {
      { 
         { 99, -50, -55 }, { 96, -45, -38 }, { 107, -54, 51 }, 
         { 106, -35, 33 }, { 95, -(Assets.frames[95][3] >> 1), -(Assets.frames[95][4] >> 1) }, 
         { 103, 28, -33 }, { 102, 11, -13 }, { 111, 21, 30 }, { 108, 4, 21 } 
      
      },
      {
         { 99, -53, -44 }, { 97, -47, -27 }, { 107, -55, 30 }, 
         { 105, -42, 23 }, { 95, -(Assets.frames[95][3] >> 1), -(Assets.frames[95][4] >> 1) }, 
         { 103, 30, -55 }, { 100, 10, -37 }, { 111, 20, 46 }, { 109, 11, 36 } 
      
      },
      {
         { 99, -51, -35 }, { 98, -46, -18 }, { 107, -56, 18 }, 
         { 104, -43, 19 }, { 95, -(Assets.frames[95][3] >> 1), -(Assets.frames[95][4] >> 1) }, 
         { 103, 30, -55 }, { 100, 10, -37 }, { 111, 21, 57 }, { 110, 11, 36 } 
      
      },
      {
         { 99, -51, -35 }, { 98, -46, -18 }, { 107, -52, 18 }, 
         { 104, -43, 19 }, { 95, -(Assets.frames[95][3] >> 1), -(Assets.frames[95][4] >> 1) }, 
         { 103, 30, -55 }, { 100, 10, -37 }, { 111, 21, 57 }, { 110, 11, 36 } 
      
      },
      {
         { 99, -50, -55 }, { 96, -45, -38 }, { 107, -55, 30 }, 
         { 105, -42, 23 }, { 95, -(Assets.frames[95][3] >> 1), -(Assets.frames[95][4] >> 1) }, 
         { 103, 30, -44 }, { 101, 10, -26 }, { 111, 21, 46 }, { 109, 11, 36 } 
      
      },
      {
         { 99, -50, -55 }, { 96, -45, -38 }, { 107, -54, 51 }, 
         { 106, -36, 33 }, { 95, -(Assets.frames[95][3] >> 1), -(Assets.frames[95][4] >> 1) }, 
         { 103, 28, -32 }, { 102, 11, -14 }, { 111, 21, 30 }, { 108, 4, 21 } 
      
      }
   };

   private static final int frameCount = keyframes.length;

   /**
    * 4 ticks per keyframe × 6 keyframes = 24 ticks for a full animation cycle.
    */
   private static final int cycleLength = 4 * frameCount;

   public static boolean active;

   /**
    * Vertical position in 1/256-pixel units. 60 << 10 is 61440, which draws at 240 px, and 20 <<
    * 10 draws at 80 px.
    */
   public static int offsetY;

   public static int sway;

   private static int stateTicks;

   private static int frameIndex;

   private static int tick;

   private static boolean spawned;

   /**
    * 0 slides in, 1 holds, 2 slides out, after which the rocket deactivates.
    */
   public static int state = 0;

   public static void reset()
   {
      // A call during a running pass is ignored, so the pass is never restarted midway. frameIndex
      // and spawned carry over from the previous pass.
      if (!active)
      {
         stateTicks = 0;
         tick = 0;
         state = 0;
         Rocket.offsetY = 60 << 10;
         active = true;
      }
   }

   public static void update()
   {
      // tick keeps counting while inactive, so the animation phase is not reset by reset().
      tick++;

      if (active)
      {
         switch (state)
         {
            case 0:
               // Moves up 2 px per update, so the slide from 240 px to 80 px takes 80 updates.
               Rocket.offsetY -= 1 << 9;
               if (Rocket.offsetY < 20 << 10)
               {
                  Rocket.offsetY = 20 << 10;
                  state = 1;
               }
               break;

            case 1:
               // stateTicks is compared before it is incremented, so the hold ends on the 182nd
               // update. It is reset only in reset().
               if (stateTicks++ > 180)
               {
                  state = 2;
               }
               break;

            case 2:
               // Moves back down 2 px per update. After about 81 updates the rocket passes 240 px
               // and stops being active.
               Rocket.offsetY += 1 << 9;
               if (Rocket.offsetY > 60 << 10)
               {
                  active = false;
               }
               break;
         }

         // frameIndex is set in draw(), so this uses the keyframe shown last. No particles are
         // emitted while sliding out.
         if (state != 2)
         {
            int area;
            short height;
            int size;
            int y;
            int x;

            // On keyframe 0 the spawned flag limits the burst to one per visit. There are 6
            // particles at part 0 and 6 at part 7, placed below the part's bottom edge with a
            // random spread.
            if (frameIndex == 0)
            {
               if (!spawned)
               {
                  area = Assets.frames[keyframes[frameIndex][0][0]][3] >> 1;
                  height = Assets.frames[keyframes[frameIndex][0][0]][4];

                  for (int i = 0; i < 6; i++)
                  {
                     // (-area) >> 1 spreads part 0's particles leftward, from half a width before
                     // its centre up to the centre.
                     x = 64 + keyframes[frameIndex][0][1] + area + GameCanvas.randomRange(-area >> 1, 0);
                     y = ((Rocket.offsetY + sway) >> 8) + keyframes[frameIndex][0][2] + height + GameCanvas.randomRange(0, height >> 1);
                     size = GameCanvas.randomRange(6 << 8, 10 << 8);

                     Assets.spawnParticle(x << 8, y << 8, 0, GameCanvas.randomRange(8 << 8, 9 << 8), 0, 0, size, size, (byte) 20,
                        0xffaa7744, (byte) 0, false);
                  }

                  area = Assets.frames[keyframes[frameIndex][7][0]][3] >> 1;
                  height = Assets.frames[keyframes[frameIndex][7][0]][4];

                  for (int i = 0; i < 6; i++)
                  {
                     x = 64 + keyframes[frameIndex][7][1] + area + GameCanvas.randomRange(area >> 1, area);
                     y = ((Rocket.offsetY + sway) >> 8) + keyframes[frameIndex][7][2] + height + GameCanvas.randomRange(0, height >> 1);
                     size = GameCanvas.randomRange(6 << 8, 10 << 8);

                     Assets.spawnParticle(x << 8, y << 8, 0, GameCanvas.randomRange(8 << 8, 9 << 8), 0, 0, size, size, (byte) 10,
                        0xffaa7744, (byte) 0, false);
                  }
                  spawned = true;
               }
               else
               {
                  return;
               }
            }
            else if (frameIndex == keyframes.length >> 1)
            {
               if (!spawned)
               {
                  area = Assets.frames[keyframes[frameIndex][2][0]][3] >> 1;
                  height = Assets.frames[keyframes[frameIndex][2][0]][4];

                  for (int i = 0; i < 6; i++)
                  {
                     x = 64 + keyframes[frameIndex][2][1] + area + GameCanvas.randomRange(area >> 1, area);
                     y = ((Rocket.offsetY + sway) >> 8) + keyframes[frameIndex][2][2] + height + GameCanvas.randomRange(0, height >> 1);
                     size = GameCanvas.randomRange(6 << 8, 10 << 8);

                     Assets.spawnParticle(x << 8, y << 8, 0, GameCanvas.randomRange(8 << 8, 9 << 8), 0, 0, size, size, (byte) 10,
                        0xffaa7744, (byte) 0, false);
                  }

                  area = Assets.frames[keyframes[frameIndex][5][0]][3] >> 1;
                  height = Assets.frames[keyframes[frameIndex][5][0]][4];

                  for (int i = 0; i < 6; i++)
                  {
                     x = 64 + keyframes[frameIndex][5][1] + area + GameCanvas.randomRange(0, area >> 1);
                     y = ((Rocket.offsetY + sway) >> 8) + keyframes[frameIndex][5][2] + height + GameCanvas.randomRange(0, height >> 1);
                     size = GameCanvas.randomRange(6 << 8, 10 << 8);

                     Assets.spawnParticle(x << 8, y << 8, 0, GameCanvas.randomRange(8 << 8, 9 << 8), 0, 0, size, size, (byte) 20,
                        0xffaa7744, (byte) 0, false);
                  }

                  spawned = true;
               }
               else
               {
                  return;
               }
            }
            else
            {
               // Any other keyframe clears the flag, so the next visit to keyframe 0 or 3 bursts
               // again.
               spawned = false;
            }
         }
      }
   }

   public static void draw()
   {
      if (Rocket.active)
      {
         int frame;
         int angle;

         // frame runs from 0 to 11, so angle runs from 0 to 117 (11 × 256 / 24) before wrapping.
         frame = tick % (cycleLength >> 1);
         angle = ((frame << 8) / cycleLength);

         // While the player phase is 8 and the rocket holds, sway and keyframe stay frozen at
         // their last values.
         if (Game.playerPhase != 8 || state != 1)
         {
            // Indexes the sine table from 127 to 244. The shifts drop the fraction and keep the
            // sway in whole pixels, in the same 1/256 units as offsetY.
            Rocket.sway = (-8 * Assets.sine[(127 + angle) % 512]) >> 16 << 8;

            // Advances one keyframe every 4 ticks and repeats every 24.
            Rocket.frameIndex = (tick / 4) % Rocket.frameCount;
         }

         short[] clip;
         int len = Rocket.keyframes[Rocket.frameIndex].length;
         for (int i = 0; i < len; i++)
         {
            clip = Assets.frames[Rocket.keyframes[Rocket.frameIndex][i][0]];

            // Each part is drawn untransformed at 64 px plus its offset and screen shake. Its y is
            // the rocket's pixel row, from (offsetY + sway) >> 8, plus the part's offset.
            DrawUtil.graphics.drawRegion(Assets.images[clip[0]], clip[1], clip[2], clip[3], clip[4], 0, 64 + Rocket.keyframes[Rocket.frameIndex][i][1]
               + Game.shakeOffsetX, ((offsetY + sway) >> 8) + Rocket.keyframes[Rocket.frameIndex][i][2] + Game.shakeOffsetY, 0);
         }
      }
   }
}
