/*
 * Robolectric tests of how the booking models handle JSON and Parcels: bonuses with localised
 * names, facilities, categories, free activities, supplements and reservations. A helper
 * round-trips any Parcelable through a Parcel.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model2.Category;
import app.model2.FreeActivity;
import app.model2.ItemGroup;
import app.model2.Menu2;
import app.model2.Reservation;
import app.model2.Supplement;
import app.model2.SupplementItem;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
    /**
     * Captures the default locale when the test instance is created, so the changes the tests make
     * can be undone.
     */
    private final Locale locale = Locale.getDefault();

    /**
     * Tests call Locale.setDefault to choose a translation; restoring it keeps later tests from
     * running in that locale.
     */
    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void personBonusSortsUsagesLocalisesAndChecksValidity() throws Exception {
        Locale.setDefault(new Locale("en", "GB"));
        PersonBonus bonus = new PersonBonus();
        // With en-GB as the default, the "en-GB" entry of Idiomas.Nombre replaces the plain
        // "Nombre", so the name becomes "10 pass".
        bonus.readFromJson(new JSONObject("{IDBonoPersona:5,Nombre:'Bono 10',FechaCaducidad:'2999-01-31T00:00:00',"
                + "SesionesTotales:10,SesionesDisponibles:4,"
                + "sesionesUsadas:[{Fecha:'2026-03-02T10:00:00'},{Fecha:'2026-01-15T09:00:00'}],"
                + "Idiomas:{Nombre:{'en-GB':'10 pass','fr':'Carnet'}}}"));
        assertEquals(5, bonus.personBonusId);
        assertEquals("10 pass", bonus.name);
        assertEquals(4.0, bonus.sessionsAvailable, 0);
        assertTrue(bonus.valid);
        // The usages arrive as March then January and come out ordered by date, earliest first.
        assertEquals("2026-01-15T09:00:00", bonus.sessionsUsed[0].date);
        assertTrue(bonus.expiryDateText.contains("2999"));

        PersonBonus expired = new PersonBonus();
        // An expiry in 2001 makes the bonus invalid, and no expiry text is produced for this date.
        expired.readFromJson(new JSONObject("{Nombre:'Viejo',FechaCaducidad:'2001-01-01 00:00:00'}"));
        assertFalse(expired.valid);
        assertNull(expired.expiryDateText);
        PersonBonus noLimit = new PersonBonus();
        // A null expiry date counts as no limit, so the bonus stays valid.
        noLimit.readFromJson(new JSONObject("{Nombre:'Libre',FechaCaducidad:null}"));
        assertTrue(noLimit.valid);
    }

    @Test
    public void bonusAmountReadsFieldsAndLocalisedDescription() throws Exception {
        // The language-only locale "ca" still picks the "ca-ES" description, so the match does not
        // need the country.
        Locale.setDefault(new Locale("ca"));
        BonusAmount amount = new BonusAmount();
        amount.readFromJson(new JSONObject("{IDBono:3,IDBonoImporte:9,Nombre:'Bono',Descripcion:'Diez',DiasCaducidad:30,"
                + "SesionesTotales:10,Importe:45.5,Idiomas:{Descripcion:{'ca-ES':'Deu'}},Actividad:null}"));
        assertEquals(3, amount.bonusId);
        assertEquals(9, amount.amountId);
        // "Actividad" null leaves activityId at its default 0.
        assertEquals(0, amount.activityId);
        assertEquals("Bono", amount.name);
        assertEquals("Deu", amount.description);
        assertEquals(45.5, amount.amount, 0);
    }

    @Test
    public void facilitiesReadTheirJson() throws Exception {
        Facility facility = new Facility();
        facility.readFromJson(new JSONObject("{NombreInstalacion:'Norte',IDInstalacion:1,Activo:true,Provincia:'Madrid',"
                + "TieneClasesColectivas:true,UrlExterna:'https://example.com'}"));
        assertEquals(1, facility.facilityId);
        assertTrue(facility.active);
        assertEquals("https://example.com", facility.externalUrl);
        Facility broken = new Facility();
        // TieneClasesColectivas holds text instead of a boolean. The name is still read but
        // externalUrl stays null, and readFromJson does not throw.
        broken.readFromJson(new JSONObject("{NombreInstalacion:'Sur',TieneClasesColectivas:'x',UrlExterna:'u'}"));
        assertEquals("Sur", broken.facilityName);
        assertNull(broken.externalUrl);

        app.model2.Facility other = new app.model2.Facility(new JSONObject("{nomInstalacion:'Norte',idInstalacion:1}"));
        assertEquals("Norte", other.getName());
        assertNull(other.getImageUrl());
        // compareTo takes a String and ignores case: "Norte" against "NORTE" gives 0.
        assertEquals(0, other.compareTo("NORTE"));
        app.model2.Facility back = app.model2.Facility.CREATOR.createFromParcel(parcel(other));
        assertEquals(1, back.id);
        assertEquals("Norte", back.name);
    }

    @Test
    public void categoryAndFreeActivityFromJsonAndParcel() throws Exception {
        // The text "null" for imagen is treated like no image, so getImageUrl returns null.
        Category category = new Category(new JSONObject("{nombre:'Acuáticas',idAgrupacion:4,color:'#00FF00',imagen:'null'}"));
        assertNull(category.getImageUrl());
        // "Acuáticas" compares equal to "acuaticas", so the comparison ignores both case and
        // accents.
        assertEquals(0, category.compareTo("acuaticas"));
        Category c2 = Category.CREATOR.createFromParcel(parcel(category));
        assertEquals(4, c2.getGroupId());
        assertEquals("#00FF00", c2.getColor());

        FreeActivity activity = new FreeActivity(new JSONObject("{idActividadLibre:8,idAgrupacion:4,nombre:'Pádel',"
                + "imagen:'',colorHex:'#111111',ColorHex:'#222222'}"));
        // Both "colorHex" and "ColorHex" are present and the capitalised key wins, giving
        // "#222222"; an empty imagen also yields a null image URL.
        assertEquals("#222222", activity.getColorHex());
        assertNull(activity.getImageUrl());
        FreeActivity a2 = FreeActivity.CREATOR.createFromParcel(parcel(activity));
        assertEquals(8, a2.getId());
        assertEquals("Pádel", a2.getName());
        assertEquals("#222222", a2.getColorHex());
    }

    @Test
    public void supplementsOfAReservationGroup() throws Exception {
        // Importe arrives as text and is parsed to the float 1.5; NumeroPersonas null is accepted.
        Supplement toalla = Supplement.fromJson(new JSONObject("{IDSuplemento:1,NombreSuplemento:'Toalla',Importe:'1.5',"
                + "Obligatorio:true,NumeroPersonas:null,IDActividadLibreArticulo:3,IDArticuloImporte:4}"));
        assertEquals(1.5f, toalla.price, 0);
        // An Importe that is not a number makes fromJson return null instead of throwing.
        assertNull(Supplement.fromJson(new JSONObject("{IDSuplemento:1,NombreSuplemento:'Toalla',Importe:'gratis',"
                + "Obligatorio:true,IDActividadLibreArticulo:3,IDArticuloImporte:4}")));

        Reservation reservation = new Reservation();
        reservation.groups.add(new ItemGroup());
        ItemGroup group = new ItemGroup();
        group.supplements.add(toalla);
        reservation.groups.add(group);
        // getSupplementsForGroup takes the group's index. Group 0 has no supplements and gives an
        // empty list; group 1 gives one SupplementItem per supplement, with its name and mandatory
        // flag copied.
        assertTrue(reservation.getSupplementsForGroup(0).isEmpty());
        List<SupplementItem> items = reservation.getSupplementsForGroup(1);
        assertEquals(1, items.size());
        assertEquals("Toalla", items.get(0).name);
        assertTrue(items.get(0).mandatory);
    }

    @Test
    public void menuAndReservationSurviveAParcel() {
        Menu2 menu = new Menu2();
        menu.title = "10:00";
        menu.items = new java.util.ArrayList<>();
        Menu2.MenuItem2 zone = new Menu2.MenuItem2();
        zone.id = 3;
        zone.name = "Pista 1";
        menu.items.add(zone);
        Menu2 m2 = (Menu2) Menu2.CREATOR.createFromParcel(parcel(menu));
        assertEquals("10:00", m2.title);
        assertEquals(3, m2.items.get(0).id);
        assertEquals("Pista 1", m2.items.get(0).name);

        Reservation reservation = new Reservation();
        reservation.id = 8;
        reservation.zoneId = 3;
        reservation.zoneName = "Pista 1";
        reservation.desiredDateTime = "2026-03-02T10:00:00";
        reservation.activityName = "Pádel";
        Reservation r2 = (Reservation) Reservation.CREATOR.createFromParcel(parcel(reservation));
        assertEquals(8, r2.id);
        assertEquals(3, r2.zoneId);
        assertEquals("Pista 1", r2.zoneName);
        assertEquals("2026-03-02T10:00:00", r2.desiredDateTime);
        assertEquals("Pádel", r2.activityName);
        // groups and supplements come back as empty lists, not null, although nothing was added
        // before writing.
        assertTrue(r2.groups.isEmpty());
        assertTrue(r2.supplements.isEmpty());
    }

    /**
     * Writes the object, then rewinds to position 0 so the CREATOR reads from the start; without
     * the rewind the read would begin past the written data.
     */
    private static Parcel parcel(android.os.Parcelable p) {
        Parcel parcel = Parcel.obtain();
        p.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return parcel;
    }
}
