import { greeting } from './shared.js';
document.body.textContent = greeting;
