/*
 * Each networking result gets a Message subclass that names its payload type, plus a static Event
 * built from that subclass. fire(content) creates a new instance of the subclass by reflection,
 * sets its content and posts it on the app's single otto bus. Otto delivers by the posted object's
 * class, so every event needs its own empty subclass: a shared Message<T> could not be told apart
 * at runtime, because generics are erased. The last three events carry failures: one has an Object
 * payload and two have a String.
 */
package com.jalvator.laca.networking.events;

import com.jalvator.laca.model.Address;
import com.jalvator.laca.model.Airline;
import com.jalvator.laca.model.Airport;
import com.jalvator.laca.model.AuthData;
import com.jalvator.laca.model.CompanyConfig;
import com.jalvator.laca.model.CompanyInfo;
import com.jalvator.laca.model.Directions;
import com.jalvator.laca.model.PaymentType;
import com.jalvator.laca.model.PoiAddress;
import com.jalvator.laca.model.Profile;
import com.jalvator.laca.model.Rate;
import com.jalvator.laca.model.Reservation;
import com.jalvator.laca.model.ScheduledFlight;
import com.jalvator.laca.model.StoredAddress;
import com.jalvator.laca.model.SystemPreferences;
import com.jalvator.laca.model.VehicleType;
import com.jalvator.laca.networking.GetUpcomingReservations;

/**
 * Each networking event is a message class, which subscribers take in an otto @Subscribe method,
 * and a field whose fire(content) posts a new message holding that content.
 */
public class NetworkingEvents {

    /**
     * content is public and mutable. fire sets it once, right after construction, so a subscriber
     * always receives a message that is already filled.
     */
    public static class Message<T> {
        public T content;
    }

    /**
     * Binds a payload type to the message subclass that carries it. The constructor is
     * package-private, so only code in this package can define new events.
     */
    public static class Event<T> {
        /**
         * The subclass needs an accessible no-argument constructor. Every subclass below is a
         * public static nested class with no constructor of its own, so each one gets the implicit
         * public one.
         */
        private final Class<? extends Message<T>> messageClass;

        Event(Class<? extends Message<T>> messageClass) {
            this.messageClass = messageClass;
        }

        /**
         * Each call builds a new message object, so a later fire never alters a message that was
         * already delivered. A null content is posted as it is.
         */
        public void fire(T content) {
            Message<T> message;
            try {
                // A reflective failure (for example a subclass with no usable no-argument
                // constructor) is wrapped in an unchecked exception. A wrong subclass therefore
                // shows up at the first fire, not when the Event is created.
                message = messageClass.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // content must be set before the post, because otto calls subscribers during post
            // itself.
            message.content = content;
            // Otto's default Bus enforces the main thread, so fire has to be called from it. If no
            // subscriber takes this class, otto posts a DeadEvent instead.
            EventBus.post(message);
        }
    }

    /**
     * Every pair below follows this shape. Class<? extends Message<T>> lets the compiler check
     * that the subclass's type argument matches the Event's T.
     */
    public static class StoredAddressesSuccess extends Message<StoredAddress[]> {
    }
    public static final Event<StoredAddress[]> storedAddressesSuccess = new Event<>(StoredAddressesSuccess.class);

    /**
     * An Object payload leaves the content type open for results that have no model class.
     */
    public static class AddStoredAddressSuccess extends Message<Object> {
    }
    public static final Event<Object> addStoredAddressSuccess = new Event<>(AddStoredAddressSuccess.class);

    public static class EditStoredAddressSuccess extends Message<Object> {
    }
    public static final Event<Object> editStoredAddressSuccess = new Event<>(EditStoredAddressSuccess.class);

    public static class DeleteStoredAddressSuccess extends Message<Object> {
    }
    public static final Event<Object> deleteStoredAddressSuccess = new Event<>(DeleteStoredAddressSuccess.class);

    public static class ScheduledFlightsSuccess extends Message<ScheduledFlight[]> {
    }
    public static final Event<ScheduledFlight[]> scheduledFlightsSuccess = new Event<>(ScheduledFlightsSuccess.class);

    public static class CompletedReservationsSuccess extends Message<Reservation[]> {
    }
    public static final Event<Reservation[]> completedReservationsSuccess = new Event<>(CompletedReservationsSuccess.class);

    public static class ReservationsInProgressSuccess extends Message<Reservation[]> {
    }
    public static final Event<Reservation[]> reservationsInProgressSuccess = new Event<>(ReservationsInProgressSuccess.class);

    /**
     * The payload is the nested Message type of GetUpcomingReservations, not this file's Message,
     * despite the shared name.
     */
    public static class UpcomingReservationsSuccess extends Message<GetUpcomingReservations.Message> {
    }
    public static final Event<GetUpcomingReservations.Message> upcomingReservationsSuccess = new Event<>(UpcomingReservationsSuccess.class);

    public static class RateLookupSuccess extends Message<Rate> {
    }
    public static final Event<Rate> rateLookupSuccess = new Event<>(RateLookupSuccess.class);

    public static class GoogleDirectionsSuccess extends Message<Directions> {
    }
    public static final Event<Directions> googleDirectionsSuccess = new Event<>(GoogleDirectionsSuccess.class);

    public static class GooglePlacesSuccess extends Message<Address[]> {
    }
    public static final Event<Address[]> googlePlacesSuccess = new Event<>(GooglePlacesSuccess.class);

    public static class GooglePlaceDetailsSuccess extends Message<PoiAddress> {
    }
    public static final Event<PoiAddress> googlePlaceDetailsSuccess = new Event<>(GooglePlaceDetailsSuccess.class);

    public static class AirportsSuccess extends Message<Airport[]> {
    }
    public static final Event<Airport[]> airportsSuccess = new Event<>(AirportsSuccess.class);

    public static class AirlinesSuccess extends Message<Airline[]> {
    }
    public static final Event<Airline[]> airlinesSuccess = new Event<>(AirlinesSuccess.class);

    public static class ReservationDetailsSuccess extends Message<Reservation> {
    }
    public static final Event<Reservation> reservationDetailsSuccess = new Event<>(ReservationDetailsSuccess.class);

    public static class VehicleTypeSuccess extends Message<VehicleType> {
    }
    public static final Event<VehicleType> vehicleTypeSuccess = new Event<>(VehicleTypeSuccess.class);

    public static class PaymentTypesSuccess extends Message<PaymentType[]> {
    }
    public static final Event<PaymentType[]> paymentTypesSuccess = new Event<>(PaymentTypesSuccess.class);

    public static class CancelReservationSuccess extends Message<Reservation> {
    }
    public static final Event<Reservation> cancelReservationSuccess = new Event<>(CancelReservationSuccess.class);

    public static class BookReservationSuccess extends Message<Reservation> {
    }
    public static final Event<Reservation> bookReservationSuccess = new Event<>(BookReservationSuccess.class);

    public static class SignInSuccess extends Message<AuthData> {
    }
    public static final Event<AuthData> signInSuccess = new Event<>(SignInSuccess.class);

    public static class ProfileSuccess extends Message<Profile> {
    }
    public static final Event<Profile> profileSuccess = new Event<>(ProfileSuccess.class);

    public static class CompanyInfoSuccess extends Message<CompanyInfo> {
    }
    public static final Event<CompanyInfo> companyInfoSuccess = new Event<>(CompanyInfoSuccess.class);

    public static class CompanyConfigSuccess extends Message<CompanyConfig> {
    }
    public static final Event<CompanyConfig> companyConfigSuccess = new Event<>(CompanyConfigSuccess.class);

    public static class SystemPreferencesSuccess extends Message<SystemPreferences> {
    }
    public static final Event<SystemPreferences> systemPreferencesSuccess = new Event<>(SystemPreferencesSuccess.class);

    public static class EditProfileSuccess extends Message<Profile> {
    }
    public static final Event<Profile> editProfileSuccess = new Event<>(EditProfileSuccess.class);

    public static class ChangePasswordSuccess extends Message<Object> {
    }
    public static final Event<Object> changePasswordSuccess = new Event<>(ChangePasswordSuccess.class);

    /**
     * The only failure event whose content is an untyped Object.
     */
    public static class ScheduledFlightFailure extends Message<Object> {
    }
    public static final Event<Object> scheduledFlightFailure = new Event<>(ScheduledFlightFailure.class);

    /**
     * NetworkFailure and ApiFailure are separate classes with the same String payload, so a
     * subscriber can handle the two failure kinds differently.
     */
    public static class NetworkFailure extends Message<String> {
    }
    public static final Event<String> networkFailure = new Event<>(NetworkFailure.class);

    public static class ApiFailure extends Message<String> {
    }
    public static final Event<String> apiFailure = new Event<>(ApiFailure.class);
}
