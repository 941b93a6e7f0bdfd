/*
 * Maps an integer skin id to an object holding sixteen ARGB colour ints for the navigation screen.
 * getSkinData switches on the id and constructs one NavigationSkinData subclass. The base
 * constructor calls setData, and each subclass's override fills the fields with values from
 * Color.parseColor. NoSkinData overrides nothing, so its fields keep INVALID_COLOR, a value no
 * parsed six-digit colour can equal.
 */
package com.qq.buy.navigation;

import android.graphics.Color;

/**
 * 首页皮肤.
 * 
 * 
 */
public class NavigationSkin {
    /**
     * Skin ids accepted by getSkinData run from 0 to 10 with no gaps; any other int is handled
     * like NO_SKIN.
     */
    public static final int NO_SKIN = 0;
    public static final int RED_SKIN = 1;
    public static final int PINK_SKIN = 2;
    public static final int BLACK_SKIN = 3;
    public static final int BRIGHTRED_SKIN = 4;
    public static final int BROWN_SKIN = 5;
    public static final int ORANGE_SKIN = 6;
    public static final int GREEN_SKIN = 7;
    public static final int BLUE_SKIN = 8;
    public static final int PURPLE_SKIN = 9;
    public static final int PINK2_SKIN = 10;
    /**
     * Marks a colour field that setData never assigned. A "#RRGGBB" string given to
     * Color.parseColor yields an int whose alpha byte is 0xFF, so a parsed colour is never 0.
     */
    public static final int INVALID_COLOR = 0;

    /**
     * Holds one public, mutable colour int per screen element; subclasses supply the values only
     * through setData.
     */
    public static abstract class NavigationSkinData {
        /**
         * These initializers run before the constructor body, so the setData call in the
         * constructor overwrites them rather than being overwritten by them.
         */
        public int viewFlipBg = INVALID_COLOR;
        public int categoryBg = INVALID_COLOR;
        public int titleColor = INVALID_COLOR;
        public int moreColor = INVALID_COLOR;
        public int textBgColor = INVALID_COLOR;
        public int categoryItemBg = INVALID_COLOR;
        public int categoryItemPriceColor = INVALID_COLOR;
        public int categoryItemMarketPriceColor = INVALID_COLOR;
        public int categoryItemDescColor = INVALID_COLOR;
        public int categoryKwColor = INVALID_COLOR;
        public int categoryKwBg = INVALID_COLOR;
        public int categoryKwPressBg = INVALID_COLOR;
        public int richTextColor = INVALID_COLOR;
        public int brandNameColor = INVALID_COLOR;
        public int brandDescColor = INVALID_COLOR;
        public int brandBgColor = INVALID_COLOR;

        /**
         * setData runs while the object is still being constructed, before any field initializers
         * a subclass declares itself. A subclass that stored colours in its own initialized fields
         * would see them reset afterwards. The shown subclasses declare no fields and assign only
         * the inherited ones.
         */
        public NavigationSkinData() {
            setData();
        }

        /**
         * Assigns the colour fields; any field an override leaves alone stays INVALID_COLOR.
         */
        public abstract void setData();

    }

    /**
     * Returned by getSkinData for NO_SKIN and for every unknown id; all sixteen fields stay at
     * INVALID_COLOR.
     */
    public static class NoSkinData extends NavigationSkinData {

        @Override
        public void setData() {
        }
    }

    /**
     * Several rules hold in all ten coloured skins. viewFlipBg equals categoryBg, titleColor
     * equals moreColor and brandBgColor equals categoryKwBg. categoryKwPressBg differs from
     * categoryKwBg, and categoryItemPriceColor is the same string everywhere.
     */
    public static class RedSkinData extends NavigationSkinData {

        @Override
        public void setData() {
            // Color.parseColor throws IllegalArgumentException for a malformed string; that
            // exception would leave the constructor and getSkinData, so every literal here must
            // stay a valid colour.
            viewFlipBg = Color.parseColor("#830E3D");
            categoryBg = Color.parseColor("#830E3D");
            titleColor = Color.parseColor("#FFFF00");
            moreColor = Color.parseColor("#FFFF00");
            textBgColor = Color.parseColor("#690A31");
            categoryItemBg = Color.parseColor("#9F2757");
            categoryItemPriceColor = Color.parseColor("#FFFF00");
            categoryItemMarketPriceColor = Color.parseColor("#D84991");
            categoryItemDescColor = Color.parseColor("#FFFFFF");
            categoryKwColor = Color.parseColor("#FFFFFF");
            // This is the only skin where categoryKwBg differs from textBgColor; the other nine
            // set them to the same string.
            categoryKwBg = Color.parseColor("#680B32");
            categoryKwPressBg = Color.parseColor("#3D031C");
            richTextColor = Color.parseColor("#FFFFFF");
            brandNameColor = Color.parseColor("#FFFF00");
            brandDescColor = Color.parseColor("#FFFFFF");
            // Lowercase hex digits parse to the same int as uppercase, so this equals
            // categoryKwBg.
            brandBgColor = Color.parseColor("#680b32");
        }

    }

    /**
     * Here textBgColor, categoryKwBg and brandBgColor all share one value.
     */
    public static class PinkSkinData extends NavigationSkinData {

        @Override
        public void setData() {
            viewFlipBg = Color.parseColor("#CF2D4F");
            categoryBg = Color.parseColor("#CF2D4F");
            titleColor = Color.parseColor("#FFFFFF");
            moreColor = Color.parseColor("#FFFFFF");
            textBgColor = Color.parseColor("#A5243E");
            categoryItemBg = Color.parseColor("#F85170");
            categoryItemPriceColor = Color.parseColor("#FFFF00");
            categoryItemMarketPriceColor = Color.parseColor("#F7A3AE");
            categoryItemDescColor = Color.parseColor("#FFFFFF");
            categoryKwColor = Color.parseColor("#FFFFFF");
            categoryKwBg = Color.parseColor("#A5243E");
            categoryKwPressBg = Color.parseColor("#83152B");
            richTextColor = Color.parseColor("#FFFFFF");
            brandNameColor = Color.parseColor("#FFFF00");
            brandDescColor = Color.parseColor("#FFFFFF");
            brandBgColor = Color.parseColor("#A5243E");
        }
    }

    /**
     * This skin's brandDescColor differs from its categoryItemDescColor, so brand descriptions and
     * item descriptions render in different colours.
     */
    public static class BlackSkinData extends NavigationSkinData {

        @Override
        public void setData() {
            viewFlipBg = Color.parseColor("#2F2F2F");
            categoryBg = Color.parseColor("#2F2F2F");
            titleColor = Color.parseColor("#FFFFFF");
            moreColor = Color.parseColor("#FFFFFF");
            textBgColor = Color.parseColor("#262626");
            categoryItemBg = Color.parseColor("#464646");
            categoryItemPriceColor = Color.parseColor("#FFFF00");
            categoryItemMarketPriceColor = Color.parseColor("#787878");
            categoryItemDescColor = Color.parseColor("#FFFFFF");
            categoryKwColor = Color.parseColor("#FFFFFF");
            categoryKwBg = Color.parseColor("#262626");
            categoryKwPressBg = Color.parseColor("#020202");
            richTextColor = Color.parseColor("#FFFFFF");
            brandNameColor = Color.parseColor("#FFFF00");
            brandDescColor = Color.parseColor("#999999");
            brandBgColor = Color.parseColor("#262626");
        }
    }

    /**
     * It follows the same layout as RedSkinData, but textBgColor matches categoryKwBg and
     * brandBgColor.
     */
    public static class BrightRedSkinData extends NavigationSkinData {

        @Override
        public void setData() {
            viewFlipBg = Color.parseColor("#D13332");
            categoryBg = Color.parseColor("#D13332");
            titleColor = Color.parseColor("#FFFF00");
            moreColor = Color.parseColor("#FFFF00");
            textBgColor = Color.parseColor("#A72928");
            categoryItemBg = Color.parseColor("#E15C58");
            categoryItemPriceColor = Color.parseColor("#FFFF00");
            categoryItemMarketPriceColor = Color.parseColor("#EA7178");
            categoryItemDescColor = Color.parseColor("#FFFFFF");
            categoryKwColor = Color.parseColor("#FFFFFF");
            categoryKwBg = Color.parseColor("#A72928");
            categoryKwPressBg = Color.parseColor("#801616");
            richTextColor = Color.parseColor("#FFFFFF");
            brandNameColor = Color.parseColor("#FFFF00");
            brandDescColor = Color.parseColor("#FFFFFF");
            brandBgColor = Color.parseColor("#A72928");
        }
    }

    /**
     * brandDescColor is set apart from categoryItemDescColor here, as in BlackSkinData.
     */
    public static class BrownSkinData extends NavigationSkinData {

        @Override
        public void setData() {
            viewFlipBg = Color.parseColor("#623935");
            categoryBg = Color.parseColor("#623935");
            titleColor = Color.parseColor("#FFFF00");
            moreColor = Color.parseColor("#FFFF00");
            textBgColor = Color.parseColor("#4E2E2A");
            categoryItemBg = Color.parseColor("#8A5B58");
            categoryItemPriceColor = Color.parseColor("#FFFF00");
            categoryItemMarketPriceColor = Color.parseColor("#B08380");
            categoryItemDescColor = Color.parseColor("#FFFFFF");
            categoryKwColor = Color.parseColor("#FFFFFF");
            categoryKwBg = Color.parseColor("#4E2E2A");
            categoryKwPressBg = Color.parseColor("#301916");
            richTextColor = Color.parseColor("#FFFFFF");
            brandNameColor = Color.parseColor("#FFFF00");
            brandDescColor = Color.parseColor("#A17A77");
            brandBgColor = Color.parseColor("#4E2E2A");
        }
    }

    /**
     * The shared price-colour string is applied to both categoryItemPriceColor and brandNameColor.
     */
    public static class OrangeSkinData extends NavigationSkinData {

        @Override
        public void setData() {
            viewFlipBg = Color.parseColor("#FE7200");
            categoryBg = Color.parseColor("#FE7200");
            titleColor = Color.parseColor("#FFFFFF");
            moreColor = Color.parseColor("#FFFFFF");
            textBgColor = Color.parseColor("#CB5B00");
            categoryItemBg = Color.parseColor("#FF9035");
            categoryItemPriceColor = Color.parseColor("#FFFF00");
            categoryItemMarketPriceColor = Color.parseColor("#FFBE96");
            categoryItemDescColor = Color.parseColor("#FFFFFF");
            categoryKwColor = Color.parseColor("#FFFFFF");
            categoryKwBg = Color.parseColor("#CB5B00");
            categoryKwPressBg = Color.parseColor("#8D3F00");
            richTextColor = Color.parseColor("#FFFFFF");
            brandNameColor = Color.parseColor("#FFFF00");
            brandDescColor = Color.parseColor("#FFB981");
            brandBgColor = Color.parseColor("#CB5B00");
        }
    }

    /**
     * textBgColor, categoryKwBg and brandBgColor repeat one value, following the common pattern.
     */
    public static class GreenSkinData extends NavigationSkinData {

        @Override
        public void setData() {
            viewFlipBg = Color.parseColor("#B4AF0F");
            categoryBg = Color.parseColor("#B4AF0F");
            titleColor = Color.parseColor("#FFFF00");
            moreColor = Color.parseColor("#FFFF00");
            textBgColor = Color.parseColor("#908C0C");
            categoryItemBg = Color.parseColor("#9D9807");
            categoryItemPriceColor = Color.parseColor("#FFFF00");
            categoryItemMarketPriceColor = Color.parseColor("#BCB721");
            categoryItemDescColor = Color.parseColor("#FFFFFF");
            categoryKwColor = Color.parseColor("#FFFFFF");
            categoryKwBg = Color.parseColor("#908C0C");
            categoryKwPressBg = Color.parseColor("#625F04");
            richTextColor = Color.parseColor("#FFFFFF");
            brandNameColor = Color.parseColor("#FFFF00");
            brandDescColor = Color.parseColor("#FFFFFF");
            brandBgColor = Color.parseColor("#908C0C");
        }
    }

    /**
     * Only this skin and PurpleSkinData give brandNameColor a value different from
     * categoryItemPriceColor.
     */
    public static class BlueSkinData extends NavigationSkinData {

        @Override
        public void setData() {
            viewFlipBg = Color.parseColor("#198DCA");
            categoryBg = Color.parseColor("#198DCA");
            titleColor = Color.parseColor("#FFFFFF");
            moreColor = Color.parseColor("#FFFFFF");
            textBgColor = Color.parseColor("#1471A2");
            categoryItemBg = Color.parseColor("#52ABD5");
            categoryItemPriceColor = Color.parseColor("#FFFF00");
            categoryItemMarketPriceColor = Color.parseColor("#A1CDE5");
            categoryItemDescColor = Color.parseColor("#FFFFFF");
            categoryKwColor = Color.parseColor("#FFFFFF");
            categoryKwBg = Color.parseColor("#1471A2");
            categoryKwPressBg = Color.parseColor("#074C70");
            richTextColor = Color.parseColor("#FFFFFF");
            // Here brandNameColor is set equal to titleColor rather than to
            // categoryItemPriceColor.
            brandNameColor = Color.parseColor("#FFFFFF");
            brandDescColor = Color.parseColor("#93C8E0");
            brandBgColor = Color.parseColor("#1471A2");
        }
    }

    /**
     * Follows the BlueSkinData pattern: brandNameColor equals titleColor, not the price colour.
     */
    public static class PurpleSkinData extends NavigationSkinData {

        @Override
        public void setData() {
            viewFlipBg = Color.parseColor("#734BBE");
            categoryBg = Color.parseColor("#734BBE");
            titleColor = Color.parseColor("#FFFFFF");
            moreColor = Color.parseColor("#FFFFFF");
            textBgColor = Color.parseColor("#5C3C98");
            categoryItemBg = Color.parseColor("#8961D4");
            categoryItemPriceColor = Color.parseColor("#FFFF00");
            categoryItemMarketPriceColor = Color.parseColor("#9979D9");
            categoryItemDescColor = Color.parseColor("#FFFFFF");
            categoryKwColor = Color.parseColor("#FFFFFF");
            categoryKwBg = Color.parseColor("#5C3C98");
            categoryKwPressBg = Color.parseColor("#402573");
            richTextColor = Color.parseColor("#FFFFFF");
            // Here brandNameColor is set equal to titleColor rather than to
            // categoryItemPriceColor.
            brandNameColor = Color.parseColor("#FFFFFF");
            brandDescColor = Color.parseColor("#B8A1E6");
            brandBgColor = Color.parseColor("#5C3C98");
        }

    }

    /**
     * This is the last skin id, 10; raising the id range needs a new subclass and a matching case
     * in getSkinData.
     */
    public static class Pink2SkinData extends NavigationSkinData {

        @Override
        public void setData() {
            viewFlipBg = Color.parseColor("#D7559B");
            categoryBg = Color.parseColor("#D7559B");
            titleColor = Color.parseColor("#FFFFFF");
            moreColor = Color.parseColor("#FFFFFF");
            textBgColor = Color.parseColor("#AC447C");
            categoryItemBg = Color.parseColor("#E97AB6");
            categoryItemPriceColor = Color.parseColor("#FFFF00");
            categoryItemMarketPriceColor = Color.parseColor("#F4C4DD");
            categoryItemDescColor = Color.parseColor("#FFFFFF");
            categoryKwColor = Color.parseColor("#FFFFFF");
            categoryKwBg = Color.parseColor("#AC447C");
            categoryKwPressBg = Color.parseColor("#812757");
            richTextColor = Color.parseColor("#FFFFFF");
            brandNameColor = Color.parseColor("#FFFF00");
            brandDescColor = Color.parseColor("#F2A7CF");
            brandBgColor = Color.parseColor("#AC447C");
        }
    }

    /**
     * Builds a new object on every call, never null and never cached, so changing the returned
     * fields affects only that caller's copy. For example, getSkinData(8) matches BLUE_SKIN and
     * returns a BlueSkinData whose viewFlipBg is the parsed "#198DCA". getSkinData(11) or
     * getSkinData(-1) matches no case and yields a NoSkinData.
     */
    public static NavigationSkinData getSkinData(int currSkinId) {
        NavigationSkinData skinData;
        switch (currSkinId) {
            case RED_SKIN:
                skinData = new RedSkinData();
                break;
            case PINK_SKIN:
                skinData = new PinkSkinData();
                break;
            case BLACK_SKIN:
                skinData = new BlackSkinData();
                break;
            case BRIGHTRED_SKIN:
                skinData = new BrightRedSkinData();
                break;
            case BROWN_SKIN:
                skinData = new BrownSkinData();
                break;
            case ORANGE_SKIN:
                skinData = new OrangeSkinData();
                break;
            case GREEN_SKIN:
                skinData = new GreenSkinData();
                break;
            case BLUE_SKIN:
                skinData = new BlueSkinData();
                break;
            case PURPLE_SKIN:
                skinData = new PurpleSkinData();
                break;
            case PINK2_SKIN:
                skinData = new Pink2SkinData();
                break;
            // NO_SKIN shares the default branch, so an unknown id gets the all-INVALID_COLOR
            // result instead of an exception.
            case NO_SKIN:
            default:
                skinData = new NoSkinData();
                break;
        }
        return skinData;
    }
}
