package fr.alvoro.aidant
