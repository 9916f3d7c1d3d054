/*
 * Picks a fixed calibration record for the running phone and the chosen camera, or returns null
 * when the pair is not listed. getProfile builds a "manufacturer,model" key from the platform
 * Build fields, tests it against a long ordered chain of prefix and camera checks, and returns a
 * new Profile from the first branch that matches. Profile only carries three values set at
 * construction. The class keeps no state between calls, so the result depends only on the device
 * and the source passed in.
 */
package com.alnorix.vlc;

import android.os.Build;

import com.alnorix.vlc.VlcDecoder.VlcDecoderSource;

import static com.alnorix.vlc.VlcDecoder.VlcDecoderSource.CAMERA_BACK;
import static com.alnorix.vlc.VlcDecoder.VlcDecoderSource.CAMERA_FRONT;

/**
 * Package-private holder of the lookup table; its members are static, so it is used without an
 * instance.
 */
class DeviceProfiles {

    /**
     * Immutable triple returned by getProfile; each field is final, so a Profile cannot change
     * after the constructor runs.
     */
    static class Profile {
        /**
         * Whole-number pair from the table. Across the listed devices the first ranges from 438 to
         * 1298 and the second from 20 to 1110, and the second can be the larger or equal to the
         * first, so neither order nor aspect may be assumed.
         */
        final int width, height;
        /**
         * Signed fractional value from the table. The listed entries lie between -0.7 and 0.8, and
         * many are 0.0.
         */
        final float shift;
        /**
         * Stores the three arguments as given, with no range checks.
         */
        public Profile(int width, int height, float shift) {
            this.width = width;
            this.height = height;
            this.shift = shift;
        }
    }

    /**
     * Walks the branches top to bottom and returns at the first one whose model prefix and camera
     * both match, so branch order decides which entry wins when prefixes overlap. videoSource is
     * compared with ==, so a null source matches no branch and yields null rather than throwing.
     * Any source other than CAMERA_FRONT or CAMERA_BACK also yields null.
     */
    static Profile getProfile(VlcDecoderSource videoSource) {

        // The key is the manufacturer and model joined by a comma, read fresh on each call. The
        // comparisons use String.startsWith, which is case-sensitive and literal, so the
        // manufacturer's exact spelling matters: "samsung" and "LGE" must match the device's
        // reported casing character for character.
        final String MODEL = Build.MANUFACTURER + "," + Build.MODEL;

        // Per-device calibration, matched by "manufacturer,model" prefix and camera; null when unknown
        if ( MODEL.startsWith("LGE,Nexus 5X") && videoSource==CAMERA_FRONT) {
            // Example: a device reporting manufacturer "LGE" and model "Nexus 5X" gives the key
            // "LGE,Nexus 5X". With CAMERA_FRONT, the first test is true and the result is
            // Profile(641, 390, 0.5f).
            return new Profile(641, 390, 0.5f);
        } else if ( MODEL.startsWith("LGE,Nexus 5X") && videoSource==CAMERA_BACK) {
            return new Profile(731, 597, -0.3f);
        } else if ( MODEL.startsWith("LGE,Nexus 5X") && videoSource==CAMERA_FRONT) {
            return new Profile(641, 390, 0.5f);
        } else if ( MODEL.startsWith("LGE,Nexus 5X") && videoSource==CAMERA_BACK) {
            return new Profile(731, 597, -0.3f);
        } else if ( MODEL.startsWith("LGE,Nexus 5") && videoSource==CAMERA_FRONT) {
            // A Nexus 5X key also starts with "LGE,Nexus 5", so these two shorter-prefix branches
            // must stay below the Nexus 5X branches. Otherwise a Nexus 5X would receive (438, 45,
            // -0.4f) for its front camera instead of its own entry. Only keys that failed every
            // Nexus 5X test reach this point.
            return new Profile(438, 45, -0.4f);
        } else if ( MODEL.startsWith("LGE,Nexus 5") && videoSource==CAMERA_BACK) {
            return new Profile(642, 392, 0.0f);
        } else if ( MODEL.startsWith("samsung,SM-G92") && videoSource==CAMERA_FRONT) {
            // The Samsung entries use the first characters of the model code as the prefix.
            // "samsung,SM-G92" therefore covers every model string that continues after those
            // characters, with both cameras handled in the pair of branches.
            return new Profile(665, 445, 0.1f);
        } else if ( MODEL.startsWith("samsung,SM-G92") && videoSource==CAMERA_BACK) {
            return new Profile(485, 32, 0.3f);
        } else if ( MODEL.startsWith("samsung,SM-G93") && videoSource==CAMERA_FRONT) {
            return new Profile(663, 440, 0.4f);
        } else if ( MODEL.startsWith("samsung,SM-G93") && videoSource==CAMERA_BACK) {
            return new Profile(657, 427, 0.0f);
        } else if ( MODEL.startsWith("samsung,SM-G95") && videoSource==CAMERA_FRONT) {
            return new Profile(680, 477, 0.3f);
        } else if ( MODEL.startsWith("samsung,SM-G95") && videoSource==CAMERA_BACK) {
            return new Profile(654, 419, 0.2f);
        } else if ( MODEL.startsWith("samsung,SM-N92") && videoSource==CAMERA_FRONT) {
            return new Profile(663, 441, -0.5f);
        } else if ( MODEL.startsWith("samsung,SM-N92") && videoSource==CAMERA_BACK) {
            return new Profile(500, 67, -0.1f);
        } else if ( (MODEL.startsWith("HUAWEI,EVA-L09") || MODEL.startsWith("HUAWEI,EVA-L19") || MODEL.startsWith("HUAWEI,EVA-L29")) && videoSource==CAMERA_FRONT) {
            // Groups several model codes under one entry. The condition is true when the key
            // starts with any one of the listed prefixes and the camera is the front one.
            return new Profile(480, 239, -0.1f);
        } else if ( (MODEL.startsWith("HUAWEI,EVA-L09") || MODEL.startsWith("HUAWEI,EVA-L19") || MODEL.startsWith("HUAWEI,EVA-L29")) && videoSource==CAMERA_BACK) {
            return new Profile(1139, 888, -0.2f);
        } else if ( (MODEL.startsWith("HUAWEI,VIE-L29") || MODEL.startsWith("HUAWEI,VIE-L29") || MODEL.startsWith("HUAWEI,VIE-L29")) && videoSource==CAMERA_FRONT) {
            return new Profile(633, 32, -0.5f);
        } else if ( (MODEL.startsWith("HUAWEI,VIE-L29") || MODEL.startsWith("HUAWEI,VIE-L29") || MODEL.startsWith("HUAWEI,VIE-L29")) && videoSource==CAMERA_BACK) {
            return new Profile(934, 534, -0.3f);
        } else if ( (MODEL.startsWith("HUAWEI,MHA-L29") || MODEL.startsWith("HUAWEI,MHA-L29") || MODEL.startsWith("HUAWEI,MHA-L29") ) && videoSource==CAMERA_FRONT) {
            return new Profile(633, 375, 0.1f);
        } else if ( (MODEL.startsWith("HUAWEI,MHA-L29") || MODEL.startsWith("HUAWEI,MHA-L29") || MODEL.startsWith("HUAWEI,MHA-L29") ) && videoSource==CAMERA_BACK) {
            return new Profile(732, 620, 0.6f);
        } else if ( (MODEL.startsWith("HUAWEI,FRD-L09") || MODEL.startsWith("HUAWEI,FRD-L09") || MODEL.startsWith("HUAWEI,FRD-L09") ) && videoSource==CAMERA_FRONT) {
            return new Profile(480, 239, 0.0f);
        } else if ( (MODEL.startsWith("HUAWEI,FRD-L09") || MODEL.startsWith("HUAWEI,FRD-L09") || MODEL.startsWith("HUAWEI,FRD-L09") ) && videoSource==CAMERA_BACK) {
            return new Profile(935, 536, -0.6f);
        } else if ( (MODEL.startsWith("HUAWEI,BLN-L21") || MODEL.startsWith("HUAWEI,BLN-L21") || MODEL.startsWith("HUAWEI,BLN-L21") ) && videoSource==CAMERA_FRONT) {
            return new Profile(535, 138, 0.5f);
        } else if ( (MODEL.startsWith("HUAWEI,BLN-L21") || MODEL.startsWith("HUAWEI,BLN-L21") || MODEL.startsWith("HUAWEI,BLN-L21") ) && videoSource==CAMERA_BACK) {
            return new Profile(720, 565, 0.2f);
        } else if ( (MODEL.startsWith("HTC,HTC 10") || MODEL.startsWith("HTC,HTC 10") || MODEL.startsWith("HTC,HTC 10") ) && videoSource==CAMERA_FRONT) {
            return new Profile(665, 444, 0.4f);
        } else if ( (MODEL.startsWith("HTC,HTC 10") || MODEL.startsWith("HTC,HTC 10") || MODEL.startsWith("HTC,HTC 10") ) && videoSource==CAMERA_BACK) {
            return new Profile(701, 527, 0.7f);
        } else if ( (MODEL.startsWith("motorola,XT1650") || MODEL.startsWith("motorola,XT1650") || MODEL.startsWith("motorola,XT1650") ) && videoSource==CAMERA_FRONT) {
            return new Profile(643, 395, 0.2f);
        } else if ( (MODEL.startsWith("motorola,XT1650") || MODEL.startsWith("motorola,XT1650") || MODEL.startsWith("motorola,XT1650") ) && videoSource==CAMERA_BACK) {
            return new Profile(642, 386, -0.4f);
        } else if ( (MODEL.startsWith("LGE,LG-H845") || MODEL.startsWith("LGE,LG-H845") || MODEL.startsWith("LGE,LG-H845") ) && videoSource==CAMERA_FRONT) {
            return new Profile(644, 397, -0.4f);
        } else if ( (MODEL.startsWith("LGE,LG-H845") || MODEL.startsWith("LGE,LG-H845") || MODEL.startsWith("LGE,LG-H845") ) && videoSource==CAMERA_BACK) {
            return new Profile(479, 20, -0.5f);
        } else if ( (MODEL.startsWith("LGE,LG-H990") || MODEL.startsWith("LGE,LG-H990") || MODEL.startsWith("LGE,LG-H990") ) && videoSource==CAMERA_FRONT) {
            return new Profile(681, 482, 0.2f);
        } else if ( (MODEL.startsWith("LGE,LG-H990") || MODEL.startsWith("LGE,LG-H990") || MODEL.startsWith("LGE,LG-H990") ) && videoSource==CAMERA_BACK) {
            return new Profile(483, 27, 0.4f);
        } else if ( MODEL.startsWith("samsung,SM-N95") && videoSource==CAMERA_FRONT) {
            return new Profile(680, 477, 0.4f);
        } else if ( MODEL.startsWith("samsung,SM-N95") && videoSource==CAMERA_BACK) {
            return new Profile(654, 419, 0.2f);
        } else if ( MODEL.startsWith("samsung,SM-A52") && videoSource==CAMERA_FRONT) {
            return new Profile(661, 435, -0.3f);
        } else if ( MODEL.startsWith("samsung,SM-A52") && videoSource==CAMERA_BACK) {
            // For this model both cameras get the same triple, so changing one branch does not
            // change the other.
            return new Profile(661, 435, -0.3f);
        } else if ( MODEL.startsWith("samsung,SM-G96") && videoSource==CAMERA_FRONT) {
            // The first two values are equal here, 837 and 837, a case any consumer of width and
            // height must accept.
            return new Profile(837, 837, 0.0f);
        } else if ( MODEL.startsWith("samsung,SM-G96") && videoSource==CAMERA_BACK) {
            return new Profile(654, 419, 0.5f);
        } else if ((MODEL.startsWith("HUAWEI,CLT-L29") || MODEL.startsWith("HUAWEI,CLT-L09") || MODEL.startsWith("HUAWEI,CLT-AL00") ) && videoSource==CAMERA_FRONT) {
            // The CLT group lists three distinct suffixes, so "HUAWEI,CLT-L29", "HUAWEI,CLT-L09"
            // and "HUAWEI,CLT-AL00" all resolve to (994, 248, -0.6f) for the front camera.
            return new Profile(994, 248, -0.6f);
        } else if ((MODEL.startsWith("HUAWEI,CLT-L29") || MODEL.startsWith("HUAWEI,CLT-L09") || MODEL.startsWith("HUAWEI,CLT-AL00") ) && videoSource==CAMERA_BACK) {
            return new Profile(750, 653, -0.5f);
        } else if ((MODEL.startsWith("HUAWEI,EML-L29") || MODEL.startsWith("HUAWEI,EML-L09") || MODEL.startsWith("HUAWEI,EML-AL00") ) && videoSource==CAMERA_FRONT) {
            return new Profile(995, 249, -0.2f);
        } else if ((MODEL.startsWith("HUAWEI,EML-L29") || MODEL.startsWith("HUAWEI,EML-L09") || MODEL.startsWith("HUAWEI,EML-AL00") ) && videoSource==CAMERA_BACK) {
            return new Profile(750, 653, -0.5f);
        } else if ( MODEL.startsWith("samsung,SM-A72") && videoSource==CAMERA_FRONT) {
            return new Profile(662, 437, 0.0f);
        } else if ( MODEL.startsWith("samsung,SM-A72") && videoSource==CAMERA_BACK) {
            return new Profile(662, 437, 0.0f);
        } else if ( MODEL.startsWith("samsung,SM-A60") && videoSource==CAMERA_FRONT) {
            return new Profile(658, 428, 0.0f);
        } else if ( MODEL.startsWith("samsung,SM-A60") && videoSource==CAMERA_BACK) {
            return new Profile(658, 428, 0.0f);
        } else if ((MODEL.startsWith("HUAWEI,VKY-L29") || MODEL.startsWith("HUAWEI,VKY-L09") || MODEL.startsWith("HUAWEI,VKY-AL00") ) && videoSource==CAMERA_FRONT) {
            return new Profile(689, 500, 0.0f);
        } else if ((MODEL.startsWith("HUAWEI,VKY-L29") || MODEL.startsWith("HUAWEI,VKY-L09") || MODEL.startsWith("HUAWEI,VKY-AL00") ) && videoSource==CAMERA_BACK) {
            return new Profile(589, 290, 0.1f);
        } else if ( MODEL.startsWith("samsung,SM-N96") && videoSource==CAMERA_FRONT) {
            return new Profile(837, 837, 0.0f);
        } else if ( MODEL.startsWith("samsung,SM-N96") && videoSource==CAMERA_BACK) {
            return new Profile(654, 419, 0.8f);
        } else if ( MODEL.startsWith("samsung,SM-A75") && videoSource==CAMERA_FRONT) {
            return new Profile(644, 396, -0.2f);
        } else if ( MODEL.startsWith("samsung,SM-A75") && videoSource==CAMERA_BACK) {
            return new Profile(644, 396, 0.1f);
        } else if ( MODEL.startsWith("samsung,SM-A53") && videoSource==CAMERA_FRONT) {
            return new Profile(680, 477, 0.3f);
        } else if ( MODEL.startsWith("samsung,SM-A53") && videoSource==CAMERA_BACK) {
            return new Profile(657, 426, -0.1f);
        } else if ( MODEL.startsWith("samsung,SM-A32") && videoSource==CAMERA_FRONT) {
            return new Profile(687, 494, -0.4f);
        } else if ( MODEL.startsWith("samsung,SM-A32") && videoSource==CAMERA_BACK) {
            return new Profile(709, 544, 0.2f);
        } else if ( MODEL.startsWith("samsung,SM-J73") && videoSource==CAMERA_FRONT) {
            return new Profile(690, 502, 0.5f);
        } else if ( MODEL.startsWith("samsung,SM-J73") && videoSource==CAMERA_BACK) {
            return new Profile(709, 544, 0.2f);
        } else if ( MODEL.startsWith("samsung,SM-J53") && videoSource==CAMERA_FRONT) {
            // The second value, 623, exceeds the first, 517, unlike most entries in the table.
            return new Profile(517, 623, -0.2f);
        } else if ( MODEL.startsWith("samsung,SM-J53") && videoSource==CAMERA_BACK) {
            return new Profile(709, 544, 0.2f);
        } else if ( MODEL.startsWith("samsung,SM-J33") && videoSource==CAMERA_FRONT) {
            return new Profile(493, 543, -0.4f);
        } else if ( MODEL.startsWith("samsung,SM-J33") && videoSource==CAMERA_BACK) {
            return new Profile(486, 519, 0.0f);
        } else if ((MODEL.startsWith("HTC,HTC U11") || MODEL.startsWith("HTC,HTC U11") || MODEL.startsWith("HTC,HTC U11") ) && videoSource==CAMERA_FRONT) {
            return new Profile(702, 530, 0.4f);
        } else if ((MODEL.startsWith("HTC,HTC U11") || MODEL.startsWith("HTC,HTC U11") || MODEL.startsWith("HTC,HTC U11") ) && videoSource==CAMERA_BACK) {
            return new Profile(491, 536, 0.4f);
        } else if ((MODEL.startsWith("HUAWEI,SNE-LX1") || MODEL.startsWith("HUAWEI,SNE-LX2") || MODEL.startsWith("HUAWEI,SNE-LX3") ) && videoSource==CAMERA_FRONT) {
            // The SNE group lists LX1, LX2 and LX3. Any key starting with one of those three gets
            // this front entry.
            return new Profile(1013, 695, 0.0f);
        } else if ((MODEL.startsWith("HUAWEI,SNE-LX1") || MODEL.startsWith("HUAWEI,SNE-LX2") || MODEL.startsWith("HUAWEI,SNE-LX3") ) && videoSource==CAMERA_BACK) {
            return new Profile(1003, 689, 0.3f);
        } else if ((MODEL.startsWith("HUAWEI,ANE-LX1") || MODEL.startsWith("HUAWEI,ANE-LX2") || MODEL.startsWith("HUAWEI,ANE-LX3") ) && videoSource==CAMERA_FRONT) {
            return new Profile(598, 565, 0.3f);
        } else if ((MODEL.startsWith("HUAWEI,ANE-LX1") || MODEL.startsWith("HUAWEI,ANE-LX2") || MODEL.startsWith("HUAWEI,ANE-LX3") ) && videoSource==CAMERA_BACK) {
            return new Profile(757, 642, 0.1f);
        } else if ((MODEL.startsWith("HUAWEI,VOG-L29") || MODEL.startsWith("HUAWEI,VOG-L09") || MODEL.startsWith("HUAWEI,VOG-L04") ) && videoSource==CAMERA_FRONT) {
            return new Profile(539, 158, 0.0f);
        } else if ((MODEL.startsWith("HUAWEI,VOG-L29") || MODEL.startsWith("HUAWEI,VOG-L09") || MODEL.startsWith("HUAWEI,VOG-L04") ) && videoSource==CAMERA_BACK) {
            return new Profile(831, 855, -0.4f);
        } else if ( MODEL.startsWith("samsung,SM-G975") && videoSource==CAMERA_FRONT) {
            // "samsung,SM-G975" does not begin with any earlier Samsung prefix (SM-G92, SM-G93,
            // SM-G95, SM-G96), so a key such as "samsung,SM-G975F" first matches here.
            return new Profile(815, 787, 0.5f);
        } else if ( MODEL.startsWith("samsung,SM-G975") && videoSource==CAMERA_BACK) {
            // The back entry for this model starts at 1297, among the largest first values in the
            // table.
            return new Profile(1297, 598, -0.2f);
        } else if ( MODEL.startsWith("samsung,SM-A705") && videoSource==CAMERA_FRONT) {
            return new Profile(831, 826, 0.0f);
        } else if ( MODEL.startsWith("samsung,SM-A705") && videoSource==CAMERA_BACK) {
            return new Profile(674, 466, -0.1f);
        }else if ( MODEL.startsWith("samsung,SM-A505") && videoSource==CAMERA_FRONT) {
            return new Profile(806, 767, 0.5f);
        } else if ( MODEL.startsWith("samsung,SM-A505") && videoSource==CAMERA_BACK) {
            return new Profile(659, 432, -0.5f);
        } else if ( MODEL.startsWith("Xiaomi,Redmi Note 7") && videoSource==CAMERA_FRONT) {
            // The manufacturer part is spelled "Xiaomi" with a capital X. Because startsWith is
            // case-sensitive, a device reporting a different casing would skip these branches.
            return new Profile(1282, 584, 0.0f);
        } else if ( MODEL.startsWith("Xiaomi,Redmi Note 7") && videoSource==CAMERA_BACK) {
            return new Profile(668, 451, -0.4f);
        } else if ( MODEL.startsWith("samsung,SM-N97") && videoSource==CAMERA_FRONT) {
            return new Profile(815, 787, 0.7f);
        } else if ( MODEL.startsWith("samsung,SM-N97") && videoSource==CAMERA_BACK) {
            return new Profile(1298, 600, -0.3f);
        } else if ( MODEL.startsWith("OPPO,CPH1941") && videoSource==CAMERA_FRONT) {
            // Two OPPO codes share the same front triple (676, 470, -0.5f) but have different back
            // entries, so the front and back branches of each code must be kept separate.
            return new Profile(676, 470, -0.5f);
        } else if ( MODEL.startsWith("OPPO,CPH1941") && videoSource==CAMERA_BACK) {
            return new Profile(669, 455, -0.1f);
        } else if ( MODEL.startsWith("OPPO,CPH1907") && videoSource==CAMERA_FRONT) {
            return new Profile(676, 470, -0.5f);
        } else if ( MODEL.startsWith("OPPO,CPH1907") && videoSource==CAMERA_BACK) {
            return new Profile(930, 1053, 0.0f);
        } else if ( MODEL.startsWith("samsung,SM-J600") && videoSource==CAMERA_FRONT) {
            return new Profile(636, 378, -0.1f);
        } else if ( MODEL.startsWith("samsung,SM-J600") && videoSource==CAMERA_BACK) {
            // This back entry also has a second value, 514, larger than its first, 484.
            return new Profile(484, 514, 0.0f);
        } else if ( MODEL.startsWith("OPPO,CPH1951") && videoSource==CAMERA_FRONT) {
            return new Profile(942, 1110, 0.2f);
        } else if ( MODEL.startsWith("OPPO,CPH1951") && videoSource==CAMERA_BACK) {
            return new Profile(642, 413, -0.5f);
        } else if ( MODEL.startsWith("motorola,moto g(7) plus") && videoSource==CAMERA_FRONT) {
            // The parentheses in "moto g(7) plus" are ordinary characters for startsWith, with no
            // pattern meaning, so the key must contain them literally, including the spaces.
            return new Profile(691, 505, 0.1f);
        } else if ( MODEL.startsWith("motorola,moto g(7) plus") && videoSource==CAMERA_BACK) {
            return new Profile(657, 427, -0.1f);
        } else if ( MODEL.startsWith("Xiaomi,Redmi Note 8T") && videoSource==CAMERA_FRONT) {
            return new Profile(1282, 584, 0.0f);
        } else if ( MODEL.startsWith("Xiaomi,Redmi Note 8T") && videoSource==CAMERA_BACK) {
            // This branch holds the lowest shift value in the table, -0.7.
            return new Profile(668, 438, -0.7f);
        } else if ( MODEL.startsWith("Xiaomi,Mi 9 SE") && videoSource==CAMERA_FRONT) {
            return new Profile(657, 425, -0.3f);
        } else if ( MODEL.startsWith("Xiaomi,Mi 9 SE") && videoSource==CAMERA_BACK) {
            return new Profile(641, 390, -0.3f);
        } else if ( MODEL.startsWith("samsung,SM-G970") && videoSource==CAMERA_FRONT) {
            // "samsung,SM-G970" is checked after SM-G975. The two prefixes differ in their last
            // character, so neither can capture the other's keys and their relative order does not
            // matter.
            return new Profile(815, 787, 0.7f);
        } else if ( MODEL.startsWith("samsung,SM-G970") && videoSource==CAMERA_BACK) {
            return new Profile(1297, 598, -0.2f);
        } else if ((MODEL.startsWith("HUAWEI,BLA-L29") || MODEL.startsWith("HUAWEI,BLA-A09") || MODEL.startsWith("HUAWEI,BLA-AL00") ) && videoSource==CAMERA_FRONT) {
            return new Profile(529, 378, -0.4f);
        } else if ((MODEL.startsWith("HUAWEI,BLA-L29") || MODEL.startsWith("HUAWEI,BLA-A09") || MODEL.startsWith("HUAWEI,BLA-AL00") ) && videoSource==CAMERA_BACK) {
            // Like the SM-N96 back entry, this branch uses the table's highest shift, 0.8.
            return new Profile(834, 403, 0.8f);
        }
        // Reached when no branch matched, either because the key starts with none of the listed
        // prefixes or because the source is not CAMERA_FRONT or CAMERA_BACK. Callers receive null
        // in that case and must handle it.
        return null;
    }
}
