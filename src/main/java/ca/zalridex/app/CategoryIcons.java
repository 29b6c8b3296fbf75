/*
 * Maps a free-form category name to a drawable icon by reducing it to a lowercase ASCII slug and
 * matching it against a fixed set of known slugs, falling back to a grid icon.
 */
package ca.zalridex.app;

import java.text.Normalizer;
import java.util.Locale;

final class CategoryIcons {
    /**
     * Private constructor, so the class is only used through its static method.
     */
    private CategoryIcons() {}

    static int forName(String value) {
        // NFKD splits accented letters into a base letter plus combining marks, which are then
        // removed; each run of other characters becomes one hyphen, and hyphens at either end are
        // trimmed. "Windows & Doors" becomes "windows-doors", "Café" becomes "cafe", and " Law "
        // becomes "law"; null or blank input becomes "".
        String slug = Normalizer.normalize(value == null ? "" : value,
                Normalizer.Form.NFKD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-").replaceAll("(^-|-$)", "");
        // A slug with no case here, including the empty one, gets the grid icon, the same icon as
        // "other".
        switch (slug) {
            case "plumbing": return R.drawable.category_droplet;
            case "electrician": return R.drawable.category_lightning_charge;
            case "painting": return R.drawable.category_palette;
            case "windows-doors": return R.drawable.category_window;
            case "security-alarm": return R.drawable.category_shield_lock;
            case "smart-home": return R.drawable.category_house_gear;
            case "automation-gate": return R.drawable.category_door_open;
            case "cleaning": return R.drawable.category_stars;
            case "landscaping": return R.drawable.category_tree;
            case "renovation": return R.drawable.category_hammer;
            case "builder": return R.drawable.category_bricks;
            case "moving": return R.drawable.category_box_seam;
            case "restaurant": return R.drawable.category_egg_fried;
            case "coffee-shop": return R.drawable.category_cup_hot;
            case "law": return R.drawable.category_bank;
            case "accounting": return R.drawable.category_calculator;
            case "real-estate": return R.drawable.category_buildings;
            case "mortgage": return R.drawable.category_house_check;
            case "immigration": return R.drawable.category_globe2;
            case "software-development": return R.drawable.category_code_slash;
            case "design": return R.drawable.category_bezier2;
            case "photography": return R.drawable.category_camera;
            case "marketing": return R.drawable.category_graph_up_arrow;
            case "advertising": return R.drawable.category_megaphone;
            case "educational-centers-daycare": return R.drawable.category_book;
            case "insurance": return R.drawable.category_shield_check;
            case "exchange": return R.drawable.category_currency_exchange;
            case "dealership": return R.drawable.category_car_front;
            case "pet": return R.drawable.category_heart;
            case "fashion": return R.drawable.category_bag;
            case "nail-beauty": return R.drawable.category_gem;
            case "supplier": return R.drawable.category_boxes;
            case "logistics": return R.drawable.category_truck;
            case "other": return R.drawable.category_grid;
            default: return R.drawable.category_grid;
        }
    }
}
