package com.application.vfeed.section.music.data;

import com.deezer.sdk.model.Genre;
import com.deezer.sdk.model.Radio;

import java.util.ArrayList;

/**
 * Static cache of the genre list built by MusicRadioPresenter: parallel lists where each index
 * holds a genre header or a radio. Null until the first list is complete.
 */
public class RadioDataHelper {
    private static RadiosWithGenres radiosWithGenres;

    public static RadiosWithGenres getRadiosWithGenres() {
        return radiosWithGenres;
    }

    public static void setRadiosWithGenres(ArrayList<Radio> radios, ArrayList<Genre> genres) {
        radiosWithGenres = new RadiosWithGenres(radios, genres);
    }

    public static class RadiosWithGenres {
        private final ArrayList<Radio> radios;
        private final ArrayList<Genre> genres;

        RadiosWithGenres(ArrayList<Radio> radios, ArrayList<Genre> genres) {
            this.radios = radios;
            this.genres = genres;
        }

        public ArrayList<Radio> getRadios() {
            return radios;
        }

        public ArrayList<Genre> getGenres() {
            return genres;
        }
    }
}
