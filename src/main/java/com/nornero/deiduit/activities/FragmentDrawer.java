package com.nornero.deiduit.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nornero.deiduit.R;

/**
 * Menu laterale comune alle schermate principali. Le dieci voci hanno posizioni fisse (0 Home,
 * 1 Sfida un avversario, 2 Sfide, 3 Tornei, 4 Classifica, 5 Obiettivi, 6 Conversazioni,
 * 7 Inizia conversazione, 8 Negozio, 9 Profilo): la schermata ospite decide cosa aprire in
 * onDrawerItemSelected.
 */
public class FragmentDrawer extends Fragment {

	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	private View containerView;
	private ListView listaVoci;
	private FragmentDrawerListener drawerListener;

	public FragmentDrawer() {
	}

	public void setDrawerListener(FragmentDrawerListener listener) {
		this.drawerListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

		TextView titolo = (TextView) layout.findViewById(R.id.lblDrawerTitolo);
		titolo.setText(Html.fromHtml(getString(R.string.app_name)));

		// L'ordine delle voci e' la posizione passata alla schermata ospite.
		String[] voci = new String[] {
				getString(R.string.nav_item_home),
				getString(R.string.nav_item_avversari),
				getString(R.string.nav_item_sfide),
				getString(R.string.nav_item_tornei),
				getString(R.string.nav_item_classifica),
				getString(R.string.nav_item_obiettivi),
				getString(R.string.nav_item_conversazioni),
				getString(R.string.nav_item_inizia_conversazione),
				getString(R.string.nav_item_negozio),
				getString(R.string.nav_item_profilo)
		};

		listaVoci = (ListView) layout.findViewById(R.id.lisDrawer);
		listaVoci.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.row_drawer, R.id.lblDrawerVoce, voci));
		listaVoci.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Il menu si chiude prima, cosi' resta chiuso anche quando la schermata non cambia.
				if (mDrawerLayout != null && containerView != null) {
					mDrawerLayout.closeDrawer(containerView);
				}
				if (drawerListener != null) {
					drawerListener.onDrawerItemSelected(view, position);
				}
			}
		});

		return layout;
	}

	/**
	 * Collega il menu al DrawerLayout della schermata e all'icona della sua Toolbar.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout, final Toolbar toolbar) {
		containerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
				R.string.navDrawerApri, R.string.navDrawerChiudi) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				getActivity().invalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				getActivity().invalidateOptionsMenu();
			}
		};

		mDrawerLayout.addDrawerListener(mDrawerToggle);
		// syncState dopo il layout, perche' l'icona rifletta lo stato del menu.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});
	}

	public interface FragmentDrawerListener {
		void onDrawerItemSelected(View view, int position);
	}
}
