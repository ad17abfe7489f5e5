/*
 * Maps icon name strings to drawable resource ids: "icon_build" and "icon_plot" share one
 * drawable, any unknown name returns 0, and a null name makes the string switch throw
 * NullPointerException.
 */
package calnevio.truckaccess.tools;

import calnevio.truckaccess.R;

/**
 * Manage Delivery type icon corespondences.
 */
public class MissionIconMapper {
	public static int getIconDrawable(String icon) {
		switch(icon){
		case "icon_cmr":
			return R.drawable.icon_cmr_blanc;
		case "icon_marchandise":
			return R.drawable.icon_marchandise;
		case "icon_build":
		case "icon_plot":
			return R.drawable.detail_d_une_mission_plot_bleu;
		case "icon_aquai":
			return R.drawable.detail_d_une_mission_27_quai_bleu;
		case "icon_impossible":
			return R.drawable.autres_49_transport_inutile_bleu;
		case "icon_relais":
			return R.drawable.detail_d_une_mission_29_relais_bleu;
		case "icon_decrocher":
			return R.drawable.detail_d_une_mission_28_decrocher_bleu;
		}
		
		return 0;
	}
}
