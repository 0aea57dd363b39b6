export const greeting = 'Deck stand-in renderer';
